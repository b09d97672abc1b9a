/*
 * Parses a recorded HTTP message once, at construction, into a tree of byte-range fields: URL
 * (only for an HttpRequestFieldFacade), HEADERS and BODY. Header values, form bodies, query
 * strings and multipart parts are split further into name/value fields. Every field in the tree
 * points back here for the recorded bytes, the charset and the message's data source. sourceAt and
 * setSourceAt turn a field's offset and length into reads and region replacements on that source.
 * For a response, the source is always the recorded bytes, and storing a changed source throws.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

/**
 * The fields of a recorded HTTP message: components URL (requests only), HEADERS and BODY, found
 * in the message's bytes; bodies and header values are split by the parser that applies.
 */
public class HttpMessageFieldFacade extends ComponentFieldFacade
{
    public HttpMessageFieldFacade(BaseMessage message, ParserRegistry parsers)
    {
        // A message built this way is a response, with identity "response" and no parser
        // preferences.
        this(message.toBytes(), message.getSpecifiedTextCharsetName(), parsers, null, "response");
    }

    HttpMessageFieldFacade(byte[] bytes, String charset, ParserRegistry parsers, ParserPreferences prefs, String identity)
    {
        super(null, null, identity, identity, 0, bytes.length);
        _bytes = bytes;
        // Value text defaults to UTF-8 when the message names no charset, while parsing itself
        // reads bytes as ISO-8859-1.
        _charset = charset == null ? StandardCharsets.UTF_8.name() : charset;
        _parsers = parsers;
        _prefs = prefs;
        // Parsing runs inside the constructor, so it sees only the fields assigned above it;
        // subclass fields are not yet set.
        parse();
    }

    public String getCharsetName()
    {
        return _charset;
    }

    public ParserRegistry getParsers()
    {
        return _parsers;
    }

    public HeaderSetFacade getHeaderSet()
    {
        return (HeaderSetFacade)_components.get("HEADERS");
    }

    byte[] getRecordedBytes()
    {
        // Returns the shared array, not a copy, so callers must not modify it.
        return _bytes;
    }

    /** The source of the whole message; a recorded response is its recorded bytes. */
    PartitionableDataSource<Object> getMessageSource()
    {
        // Returns a fresh source on every call, authored as Recorded.
        return new FixedValueSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), _bytes, _charset);
    }

    void setMessageSource(PartitionableDataSource<Object> source)
    {
        // Always throws here, so any setSourceAt that changes the source fails for a response.
        throw new UnsupportedOperationException("recorded responses are not replayed");
    }

    /** The source of region [offset, offset+length); null when replaced regions cross its bounds. */
    DataSource<Object> sourceAt(int offset, int length)
    {
        PartitionableDataSource<Object> source = getMessageSource();
        // Without replacements the region is a plain slice of the constant source.
        if (source instanceof ConstantDataSource)
            return ((ConstantDataSource<Object>)source).getSourceAt(offset, length);
        IConstantRegionReplacerDataSource<Object> replacer = (IConstantRegionReplacerDataSource<Object>)source;
        List<RegionReplacerDataSource.Replacement> inside = new ArrayList<RegionReplacerDataSource.Replacement>();
        int end = offset + length;
        for (RegionReplacerDataSource.Replacement r : replacer.getReplacements())
        {
            // A non-empty replacement that covers exactly this region is the field's source.
            if (length > 0 && r.getOffset() == offset && r.getLength() == length)
                return r.getSource();
            // Zero-length insertions at the region's start or end lie between fields and are
            // ignored here.
            boolean at_bound = r.getLength() == 0 && (r.getOffset() == offset || r.getOffset() == end);
            // Replacements wholly inside the region are rebased to its start, and one that only
            // partly overlaps makes the result null. For offset 100 and length 10, a replacement
            // at 103 of length 2 becomes one at 3, while one at 95 of length 10 gives null.
            if (r.getOffset() >= offset && r.getEnd() <= end && !at_bound)
                inside.add(new RegionReplacerDataSource.Replacement(r.getOffset() - offset, r.getLength(), r.getSource()));
            else if (r.getOffset() < end && offset < r.getEnd())
                return null;
        }
        ConstantDataSource<Object> slice = replacer.getBaseSource().getSourceAt(offset, length);
        // Returns the recorded slice, with the inner replacements laid over it when there are any.
        return inside.isEmpty() ? slice : new RegionReplacerDataSource(slice, inside, replacer.getMetaData());
    }

    /**
     * Gives region [offset, offset+length) the source; a region replacer over the same recorded
     * bytes has its replaced regions put in place of those inside the region.
     */
    void setSourceAt(int offset, int length, DataSource<Object> source, DataSourceReplacementConflictHandler handler)
    {
        PartitionableDataSource<Object> current = getMessageSource();
        PartitionableDataSource<Object> result;
        // The region's recorded bytes, used to recognize a source that sourceAt built for this
        // same region.
        byte[] recorded = Arrays.copyOfRange(_bytes, offset, offset + length);
        if (source instanceof IConstantRegionReplacerDataSource
            && Arrays.equals(((IConstantRegionReplacerDataSource<?>)source).getBaseSource().getBytes(), recorded))
        {
            ConstantDataSource<Object> base = current instanceof ConstantDataSource ? (ConstantDataSource<Object>)current
                : ((IConstantRegionReplacerDataSource<Object>)current).getBaseSource();
            // First resets the region to its recorded slice. For this step an exact-match handler
            // is passed as REPLACE_COMPLETELY_OVERLAPPED, and any other handler is passed
            // unchanged.
            result = current.replaceRegion(offset, length, base.getSourceAt(offset, length),
                handler == DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH ? DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED
                    : handler);
            // Then lays the source's own replacements back on, shifted by the region offset, so
            // the message keeps one flat list of replacements.
            for (RegionReplacerDataSource.Replacement r : ((IConstantRegionReplacerDataSource<Object>)source).getReplacements())
                result = result.replaceRegion(offset + r.getOffset(), r.getLength(), r.getSource(), DataSourceReplacementConflictHandler.NEVER_REPLACE);
        }
        else
            result = current.replaceRegion(offset, length, source, handler);
        // Only a changed source is stored.
        if (result != current)
            setMessageSource(result);
    }

    private void parse()
    {
        int n = _bytes.length;
        // The first line runs to the first CRLF, or to the end when there is none.
        int line_end = indexOfCrlf(0);
        if (line_end < 0)
            line_end = n;
        int header_start = Math.min(line_end + 2, n), pos = header_start, headers_end = header_start, body_start = n;
        List<int[]> lines = new ArrayList<int[]>();
        while (pos < n)
        {
            int e = indexOfCrlf(pos);
            if (e < 0)
                e = n;
            // An empty line ends the headers, and the body follows its CRLF. For "GET /
            // HTTP/1.1\r\nHost: a\r\n\r\nxyz" the first line ends at 14, the single header spans
            // 16 to 23, and the body starts at 27. Without an empty line the body is empty at the
            // end.
            if (e == pos)
            {
                body_start = Math.min(pos + 2, n);
                break;
            }
            lines.add(new int[] { pos, e });
            headers_end = e;
            pos = e + 2;
        }
        HeaderSetFacade headers = new HeaderSetFacade(this, getLocalIdentity() + "/headers", header_start, headers_end - header_start);
        List<NameValueFieldFacade> header_list = new ArrayList<NameValueFieldFacade>();
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int[] line : lines)
        {
            // The name ends at the first colon. A line without a colon has its whole text as the
            // name and an empty value at the line end.
            int colon = line[0];
            while (colon < line[1] && _bytes[colon] != ':')
                colon++;
            int value = Math.min(colon + 1, line[1]);
            // Leading spaces are skipped so the value region starts at its first non-space byte.
            while (value < line[1] && _bytes[value] == ' ')
                value++;
            String name = text(line[0], colon - line[0]).trim();
            // The int[] is {name offset, name length, value offset, value length}, the same layout
            // parsers return. The field spans the whole line without its CRLF.
            NameValueFieldFacade header = new NameValueFieldFacade(this, headers, id(headers, name, counts),
                new int[] { line[0], colon - line[0], value, line[1] - value }, line[0], line[1] - line[0], false, FieldType.Header);
            // Cookie headers are split with the cookie parser; other header values are split only
            // when the user picked a parser.
            parseValue(header.getNaturalValue(), "Cookie".equalsIgnoreCase(name) ? ParserRegistry.COOKIES : null, FieldType.NameValuePair,
                FieldType.Header);
            header_list.add(header);
            headers.add(header);
        }
        // Inserted first so the components keep the order URL, HEADERS, BODY.
        if (this instanceof HttpRequestFieldFacade)
            _components.put("URL", parseUrl(line_end, header_list));
        _components.put("HEADERS", headers);
        ListFieldFacade body = new ListFieldFacade(this, this, "Body", getLocalIdentity() + "/body", body_start, n - body_start, false,
            FieldType.MessageBody);
        String type = null;
        // When several Content-Type headers exist, the last one wins.
        for (NameValueFieldFacade h : header_list)
            if ("Content-Type".equalsIgnoreCase(h.getDisplayName()))
                type = h.getNaturalValue().getStringValue();
        int boundary = type == null ? -1 : type.toLowerCase().indexOf("boundary=");
        // The boundary is everything after "boundary=" with quotes removed, prefixed with "--" as
        // it appears in the body. Any other body uses the registry's parser for the type, and a
        // missing registry leaves it as one unsplit field.
        if (type != null && type.toLowerCase().startsWith("multipart/form-data") && boundary > 0)
            parseMultipart(body, ("--" + type.substring(boundary + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1));
        else
            parseValue(body, _parsers == null ? null : _parsers.getParser(type), FieldType.FormField);
        _components.put("BODY", body);
    }

    /** Splits a value into name/value sub-fields with the parser the user picked, or the given one. */
    private void parseValue(ListFieldFacade value, Parser parser, FieldType... types)
    {
        // Marks the field as splittable even when no parser applies.
        value._parsable = true;
        // A parser the user prefers overrides the given one, and its sub-fields are typed
        // UserDefined and NameValuePair instead of the given types.
        Parser preferred = _prefs == null ? null : _prefs.getPreferredParser(value, Collections.<Parser>emptySet());
        boolean user = preferred != null;
        if (user)
            parser = preferred;
        if (parser == null)
            return;
        // Only form-field values are treated as URL-encoded in the message.
        boolean encoded = parser == ParserRegistry.FORM_FIELDS;
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int[] nv : parser.parse(_bytes, value.getOffset(), value.getLength()))
        {
            // A negative name length means a bare value: the sub-field starts at the value and its
            // name is empty.
            int start = nv[1] < 0 ? nv[2] : nv[0];
            String name = nv[1] < 0 ? "" : text(nv[0], nv[1]).trim();
            value.add(new NameValueFieldFacade(this, value, id(value, name, counts), nv, start, nv[2] + nv[3] - start, encoded,
                user ? new FieldType[] { FieldType.UserDefined, FieldType.NameValuePair } : types));
        }
    }

    /** The parts of a multipart form: form fields, and file uploads (parts with a file name). */
    private void parseMultipart(ListFieldFacade body, byte[] boundary)
    {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        int end = body.getOffset() + body.getLength();
        // Each part starts after a boundary and its CRLF and ends at the CRLF before the next
        // boundary. The closing boundary has no successor, which ends the loop.
        int part = indexOf(boundary, body.getOffset(), end);
        while (part >= 0)
        {
            int start = part + boundary.length + 2, next = indexOf(boundary, start, end);
            if (next < 0 || start >= next)
                return;
            // Part headers end at the first blank line. A part without one stops the parsing, as
            // does an empty part.
            int headers_end = indexOf(new byte[] { '\r', '\n', '\r', '\n' }, start, next);
            if (headers_end < 0)
                return;
            // ISO-8859-1 maps each byte to one char, so offsets in this text equal byte offsets
            // from start.
            String headers = text(start, headers_end - start);
            int content = headers_end + 4, content_end = next - 2;
            int name = find(headers, "name=\""), file = find(headers, "filename=\"");
            // Parts without name= are skipped, and a filename= makes the part a file upload.
            if (name >= 0)
            {
                int name_end = headers.indexOf('"', name);
                String field_name = headers.substring(name, name_end);
                if (file >= 0)
                    body.add(new FileUploadFieldFacade(this, body, field_name, id(body, field_name, counts), start, content_end - start,
                        new int[] { start + file, headers.indexOf('"', file) - file }, new int[] { content, content_end - content }));
                else
                    body.add(new NameValueFieldFacade(this, body, id(body, field_name, counts),
                        new int[] { start + name, name_end - name, content, content_end - content }, start, content_end - start, false,
                        FieldType.FormField));
            }
            part = next;
        }
    }

    /** The index just after <code>key</code> in the text, not inside a longer key (name= in filename=); -1 if absent. */
    private static int find(String text, String key)
    {
        // Matches preceded by a letter are rejected, so the name= inside filename= is never taken
        // for the field name.
        for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + 1))
            if (i == 0 || !Character.isLetter(text.charAt(i - 1)))
                return i + key.length();
        return -1;
    }

    private int indexOf(byte[] pattern, int from, int to)
    {
        // A naive search; a match must end at or before to.
        outer: for (int i = from; i + pattern.length <= to; i++)
        {
            for (int j = 0; j < pattern.length; j++)
                if (_bytes[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private UrlFieldFacade parseUrl(int line_end, List<NameValueFieldFacade> headers)
    {
        int sp1 = 0;
        // The target lies between the first and last spaces of the request line. For "GET /x
        // HTTP/1.1" that is "/x"; with a single space, as in "GET /x", it runs to the line end.
        while (sp1 < line_end && _bytes[sp1] != ' ')
            sp1++;
        int sp2 = line_end;
        while (sp2 > sp1 + 1 && _bytes[sp2 - 1] != ' ')
            sp2--;
        int start = Math.min(sp1 + 1, line_end), end = sp2 > start ? sp2 - 1 : line_end;
        UrlFieldFacade url = new UrlFieldFacade(this, this, getLocalIdentity() + "/url", start, end - start);
        int path = start;
        String prefix = text(start, Math.min(8, end - start)).toLowerCase();
        // An absolute target carries the host. Otherwise the value of the last Host header is
        // used, and with neither there is no HOSTPORT.
        if (prefix.startsWith("http://") || prefix.startsWith("https://"))
        {
            int host = start + prefix.indexOf("//") + 2;
            path = host;
            while (path < end && _bytes[path] != '/')
                path++;
            url._components.put("HOSTPORT", new BaseBinaryFieldFacade(this, url, "HOSTPORT", url.getLocalIdentity() + "/host", host, path - host,
                false, FieldType.HostPort));
        }
        else
            for (NameValueFieldFacade h : headers)
                if ("Host".equalsIgnoreCase(h.getDisplayName()))
                {
                    BaseBinaryFieldFacade v = h.getNaturalValue();
                    url._components.put("HOSTPORT", new BaseBinaryFieldFacade(this, url, "HOSTPORT", url.getLocalIdentity() + "/host", v.getOffset(),
                        v.getLength(), false, FieldType.HostPort));
                }
        ComponentFieldFacade pathquery = new ComponentFieldFacade(this, url, "PATHQUERY", url.getLocalIdentity() + "/pathquery", path, end - path);
        url._components.put("PATHQUERY", pathquery);
        int q = path;
        while (q < end && _bytes[q] != '?')
            q++;
        ListFieldFacade segments = new ListFieldFacade(this, pathquery, "PATH", pathquery.getLocalIdentity() + "/path", path, q - path, false);
        pathquery._components.put("PATH", segments);
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Each segment drops its leading '/'. "/a/b" gives segments "a" and "b" with identities
        // segment#0 and segment#1: they are named by their text but identified by position. A
        // trailing '/' adds an empty segment.
        for (int s = path; s < q;)
        {
            int seg = s + (_bytes[s] == '/' ? 1 : 0), e = seg;
            while (e < q && _bytes[e] != '/')
                e++;
            segments.add(new BaseBinaryFieldFacade(this, segments, text(seg, e - seg), id(segments, "segment", counts), seg, e - seg, false,
                FieldType.UrlPathSegment));
            s = e;
        }
        if (q < end)
        {
            ListFieldFacade query = new ListFieldFacade(this, pathquery, "QUERY", pathquery.getLocalIdentity() + "/query", q + 1, end - q - 1, false);
            pathquery._components.put("QUERY", query);
            // Query identities count from zero again.
            counts.clear();
            // Query parameters are always split as form fields and marked URL-encoded.
            for (int[] nv : ParserRegistry.FORM_FIELDS.parse(_bytes, q + 1, end - q - 1))
                query.add(new NameValueFieldFacade(this, query, id(query, text(nv[0], nv[1]), counts), nv, nv[0], nv[2] + nv[3] - nv[0], true,
                    FieldType.QueryParameter, FieldType.NameValuePair));
        }
        return url;
    }

    /**
     * Numbers repeats of a name under one parent: the first Set-Cookie header gets
     * .../Set-Cookie#0 and a second gets #1.
     */
    private static String id(FieldFacade parent, String name, Map<String, Integer> counts)
    {
        Integer count = counts.get(name);
        counts.put(name, count == null ? 1 : count + 1);
        return parent.getLocalIdentity() + "/" + name + "#" + (count == null ? 0 : count);
    }

    private String text(int offset, int length)
    {
        // A negative length gives an empty string.
        return new String(_bytes, offset, Math.max(length, 0), StandardCharsets.ISO_8859_1);
    }

    private int indexOfCrlf(int from)
    {
        // Returns the index of the CR, or -1 when no CRLF follows from.
        for (int i = from; i + 1 < _bytes.length; i++)
            if (_bytes[i] == '\r' && _bytes[i + 1] == '\n')
                return i;
        return -1;
    }

    private final byte[] _bytes;
    private final String _charset;
    private final ParserRegistry _parsers;
    private final ParserPreferences _prefs;
}
