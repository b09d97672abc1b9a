/*
 * Walks a testcase's transactions in order. For each one it first matches the request's name/value
 * fields against pairs found in earlier responses, then collects the pairs in this transaction's
 * own response, so a response only feeds later requests. Pairs come from Set-Cookie headers, and
 * from detector regex matches in Location headers and in bodies whose content type suits the
 * detector. A request value equal to a pair's value, with equivalent names, gets a cookie source
 * for cookie pairs and a user variable source otherwise; the most recently found pair wins.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Automatic detection of dynamic fields: finds name/value pairs in recorded responses (Set-Cookie
 * headers, and the matches of each detector's pattern: group 1 the name, group 2 the value) and
 * gives each later request field that was recorded with one of those values a source for it: the
 * virtual user's cookie, or the user variable of that name.
 */
public class FieldAssignmentDetector
{
    /** Shortest value taken as dynamic; shorter ones match by chance. */
    static final int MIN_VALUE_LENGTH = 4;

    public FieldAssignmentDetector(String name, Pattern content_type, Pattern search, Collection<String> families)
    {
        _name = name;
        _content_type = content_type;
        _search = search;
        _families = families;
    }

    public String getName()
    {
        return _name;
    }

    /** The equivalency families this detector names; none when it matches with every family. */
    public Collection<String> getFieldEquivalencyFamilies()
    {
        // A null family list means every family when matching, but it is reported here as an empty
        // list.
        return _families == null ? Collections.<String>emptyList() : _families;
    }

    /** The built-in detectors: hidden form inputs, name=value pairs in links, JSON members. */
    public static List<FieldAssignmentDetector> createDefaultDetectors()
    {
        // find() on the Content-Type value, without case, so "application/json; charset=UTF-8"
        // passes through "json".
        Pattern text = Pattern.compile("text|json|javascript|xml", Pattern.CASE_INSENSITIVE);
        // HiddenFields needs name before value in the tag; NameValue turns "?id=abc123&x=1" into
        // (id, abc123) and (x, 1), with a value ending at &, ;, #, quotes, angle brackets or
        // whitespace; JSON takes only string-valued members.
        return Arrays.asList(
            new FieldAssignmentDetector("HiddenFields", text, Pattern.compile("<input[^>]*?name=[\"']([^\"']+)[\"'][^>]*?value=[\"']([^\"']*)[\"']",
                Pattern.CASE_INSENSITIVE), null),
            new FieldAssignmentDetector("NameValue", text, Pattern.compile("[?&;]([\\w.-]+)=([^&\"'<>\\s;#]+)"), null),
            new FieldAssignmentDetector("JSON", text, Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\""), null));
    }

    /**
     * Assigns sources to the dynamic fields of the testcase's requests. Fields already configured
     * (not recorded values) are left alone, and so are ignored names and values; names matching a
     * dynamically named field's pattern count as that field's identity.
     *
     * @return the request fields given a source
     */
    public static List<FieldFacade> assignDataSources(HTTPTestCase testcase, Collection<FieldAssignmentDetector> detectors,
        Set<String> ignored_names, Set<String> ignored_values, FieldNameEquivalencyContext equivalency,
        Map<String, ? extends Collection<String>> dynamic_names, ParserRegistry parsers)
    {
        // Pairs build up across all transactions, in the order they were found.
        List<Found> found = new ArrayList<Found>();
        List<FieldFacade> assigned = new ArrayList<FieldFacade>();
        // A single initializer, authored as automatic field detection, is shared by every source
        // made in this run.
        DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.AutomaticFieldDetection);
        for (TransactionIterator it = new TransactionIterator(testcase); it.next();)
        {
            HttpTransaction txn = it.getTransaction();
            List<NameValueFieldFacade> fields = new ArrayList<NameValueFieldFacade>();
            collect(new HttpRequestFieldFacade(txn, parsers), fields);
            for (NameValueFieldFacade field : fields)
            {
                // The request field's name is mapped through the dynamic names, so "item_4711" can
                // match a pair recorded as "item".
                String name = identity(field.getDisplayName(), dynamic_names);
                FieldFacade value = field.getNaturalValue();
                String recorded = value.getDisplayValue();
                // A field is skipped if its value is shorter than the minimum, its name or value
                // is ignored (case-insensitively), or its current source was not first authored as
                // Recorded.
                if (recorded.length() < MIN_VALUE_LENGTH || contains(ignored_names, name) || contains(ignored_values, recorded)
                    || !AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(value.getCurrentSource(true))))
                    continue;
                // The search runs backwards so the latest pair seen wins when several have the
                // same value.
                for (int i = found.size() - 1; i >= 0; i--)
                {
                    Found f = found.get(i);
                    // The response name goes first and the request name second, and only the
                    // detector's families are used, or all families when it has none.
                    if (!f._value.equals(recorded) || !equivalency.areEquivalent(f._name, name, f._families))
                        continue;
                    // The source is named after the response-side name, which for detector matches
                    // has already been mapped to its identity.
                    DataSource<Object> source = f._cookie ? new CookieValueSource(init, f._name) : new UserStateSource(init, f._name);
                    try
                    {
                        value.setSource(source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
                        assigned.add(field);
                    }
                    catch (DataSourceReplacementException e)
                    {
                        // a field inside regions set otherwise is left as it is
                    }
                    // The loop stops at the first matching pair even when the replacement was
                    // refused, so older pairs are not tried.
                    break;
                }
            }
            // Response values are collected only after this request has been handled, so they
            // apply only to later transactions.
            if (txn.getResponse() != null)
                findResponseValues(txn.getResponse(), detectors, parsers, dynamic_names, found);
        }
        return assigned;
    }

    private static void findResponseValues(HttpResponse response, Collection<FieldAssignmentDetector> detectors, ParserRegistry parsers,
        Map<String, ? extends Collection<String>> dynamic_names, List<Found> found)
    {
        HttpMessageFieldFacade message = new HttpMessageFieldFacade(response, parsers);
        // Stays empty when there is no Content-Type header, so detectors that have a content type
        // pattern do not search the body.
        String content_type = "";
        for (FieldFacade header : message.getHeaderSet().getChildren())
        {
            NameValueFieldFacade h = (NameValueFieldFacade)header;
            String value = h.getNaturalValue().getDisplayValue();
            // indexOf('=') > 0 needs a non-empty cookie name; "SID=abc; Path=/" yields name "SID"
            // and value "abc".
            if ("Set-Cookie".equalsIgnoreCase(h.getDisplayName()) && value.indexOf('=') > 0)
            {
                // With no ';' the value runs to the end of the header.
                int end = value.indexOf(';');
                found.add(new Found(value.substring(0, value.indexOf('=')).trim(),
                    value.substring(value.indexOf('=') + 1, end < 0 ? value.length() : end).trim(), true, null));
            }
            else if ("Content-Type".equalsIgnoreCase(h.getDisplayName()))
                content_type = value;
            else if ("Location".equalsIgnoreCase(h.getDisplayName()))
                for (FieldAssignmentDetector d : detectors)
                    d.search(value, dynamic_names, found);
        }
        FieldFacade body = message.getComponents().get("BODY");
        // The BODY component is cast to BaseBinaryFieldFacade, and its remaining bytes are copied
        // into an array.
        ByteBuffer bytes = ((BaseBinaryFieldFacade)body).getField().getValue();
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        // ISO-8859-1 turns each byte into one character, so any body decodes without error.
        String text = new String(array, StandardCharsets.ISO_8859_1);
        for (FieldAssignmentDetector d : detectors)
            if (d._content_type == null || d._content_type.matcher(content_type).find())
                d.search(text, dynamic_names, found);
    }

    private void search(String text, Map<String, ? extends Collection<String>> dynamic_names, List<Found> found)
    {
        Matcher m = _search.matcher(text);
        // A pattern with fewer than two groups never yields a pair; group 1 is mapped through the
        // dynamic names.
        while (m.find())
            if (m.groupCount() >= 2)
                found.add(new Found(identity(m.group(1), dynamic_names), m.group(2), false, _families));
    }

    private static void collect(FieldFacade field, List<NameValueFieldFacade> fields)
    {
        // Header pairs, whose parent is the header set, are not collected, but recursion still
        // reaches pairs inside their values, such as the cookies of a Cookie header.
        if (field instanceof NameValueFieldFacade && !(field.getParent() instanceof HeaderSetFacade))
            fields.add((NameValueFieldFacade)field);
        // Below a pair, only the children of its value are visited, never its name field.
        for (FieldFacade child : field instanceof NameValueFieldFacade ? ((NameValueFieldFacade)field).getNaturalChildren() : field.getChildren())
            collect(child, fields);
    }

    private static String identity(String name, Map<String, ? extends Collection<String>> dynamic_names)
    {
        // The whole name must match; the first matching pattern in map order gives the identity,
        // so with {item: [item_\d+]} the name "item_4711" becomes "item".
        if (dynamic_names != null)
            for (Map.Entry<String, ? extends Collection<String>> e : dynamic_names.entrySet())
                for (String dependant : e.getValue())
                    if (Pattern.compile(dependant).matcher(name).matches())
                        return e.getKey();
        return name;
    }

    private static boolean contains(Set<String> set, String s)
    {
        // Comparison ignores case; a null set ignores nothing.
        if (set != null)
            for (String item : set)
                if (item.equalsIgnoreCase(s))
                    return true;
        return false;
    }

    /** A name/value pair seen in a response. */
    private static final class Found
    {
        Found(String name, String value, boolean cookie, Collection<String> families)
        {
            _name = name;
            _value = value;
            _cookie = cookie;
            _families = families;
        }

        final String _name;
        final String _value;
        final boolean _cookie;
        final Collection<String> _families;
    }

    private final String _name;
    /**
     * A null content type pattern lets the detector search every body.
     */
    private final Pattern _content_type;
    private final Pattern _search;
    private final Collection<String> _families;
}
