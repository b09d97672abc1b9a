/*
 * Stores the text between two byte anchors as a variable. extract turns the anchors into strings
 * in the response's value charset and lets find locate the value in the filtered response text. It
 * then decodes the value and stores it as bytes in that same charset. find steps forward
 * match_count times, by prefix occurrence or, with no prefix, by line, and then reads up to the
 * suffix or the line end.
 */
package com.dalvinia.net.http.extractor;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.util.TextFactory;

/**
 * Takes the text between a prefix and a suffix into a variable. The anchors are bytes, read in the
 * response's charset. A null prefix stands for the start of a line, a null suffix for the end of a
 * line; the n-th occurrence of the prefix is used.
 */
public class StringDelimitedExtractor extends DecodingExtractor
{
	public StringDelimitedExtractor(byte[] prefix, byte[] suffix, int match_count, IVariableDecoder decoder, String variable_name,
			HttpMessageFilter filter)
	{
		super(filter, decoder);
		_prefix = prefix;
		_suffix = suffix;
		// Counts below 1 are raised to 1, so find always runs its loop at least once.
		_match_count = Math.max(1, match_count);
		_variable_name = variable_name;
	}

	public ByteBuffer getPrefixAnchor()
	{
		// Returns a read-only view over the stored array, so callers cannot change the anchor
		// through it.
		return _prefix == null ? null : ByteBuffer.wrap(_prefix).asReadOnlyBuffer();
	}

	public ByteBuffer getSuffixAnchor()
	{
		return _suffix == null ? null : ByteBuffer.wrap(_suffix).asReadOnlyBuffer();
	}

	public int getMatchCount()
	{
		return _match_count;
	}

	public String getVariableName()
	{
		return _variable_name;
	}

	public List<String> getUserVariableNames()
	{
		return Collections.singletonList(_variable_name);
	}

	public void extract(HttpResponse response, UserState state) throws ExtractorSourceNotFoundException
	{
		Charset charset = valueCharset(response);
		String value = find(captureSource(response), text(_prefix, charset), text(_suffix, charset));
		if (value == null)
		{
			// The message shows the anchors as text in the same charset the search used.
			throw new OutOfDataError(TextFactory.getText("StringDelimitedExtractor.no_match", text(_prefix, charset), text(_suffix, charset)));
		}
		state.setVariable(_variable_name, decode(getDecoder(), value).getBytes(valueCharset(response)));
	}

	private static String text(byte[] anchor, Charset charset)
	{
		return anchor == null ? null : new String(anchor, charset);
	}

	/** The raw (undecoded) value in the text, or null when the anchors are not found. */
	String find(String text, String prefix, String suffix)
	{
		// start is the index just past the current anchor, and -1 before the first one.
		int start = -1;
		for (int n = 0; n < _match_count; n++)
		{
			if (prefix == null)
			{
				// With no prefix, the first pass takes offset 0 and each later pass takes the char
				// after the next '\n'. Count 3 on "a\nb\nc" gives start 4, the "c" line.
				start = n == 0 ? 0 : nextLineStart(text, start);
			}
			else
			{
				// Each later search resumes just past the previous prefix, so occurrences never
				// overlap. Example: prefix "id=" with count 2 in "id=1;id=2;" gives start 8, and
				// suffix ";" then yields "2".
				start = text.indexOf(prefix, start < 0 ? 0 : start);
				start = start < 0 ? -1 : start + prefix.length();
			}
			if (start < 0)
			{
				return null;
			}
		}
		int end;
		if (suffix == null)
		{
			// Without a suffix the value runs to the first CR or LF, or to the end of the text; it
			// may be empty.
			end = start;
			while (end < text.length() && text.charAt(end) != '\r' && text.charAt(end) != '\n')
			{
				end++;
			}
		}
		else
		{
			end = text.indexOf(suffix, start);
		}
		// A missing suffix gives null, the same as a missing prefix, and extract reports both as
		// OutOfDataError.
		return end < 0 ? null : text.substring(start, end);
	}

	private static int nextLineStart(String text, int from)
	{
		int nl = text.indexOf('\n', from);
		// A last line without '\n' cannot be stepped past, so counting beyond it gives -1.
		return nl < 0 ? -1 : nl + 1;
	}

	public String getDescription()
	{
		// The description always decodes the anchors as UTF-8, whatever the response's charset.
		return TextFactory.getText("StringDelimitedExtractor.description", text(_prefix, StandardCharsets.UTF_8), text(_suffix, StandardCharsets.UTF_8), _variable_name);
	}

	private final byte[] _prefix;
	private final byte[] _suffix;
	private final int _match_count;
	private final String _variable_name;

	private static final long serialVersionUID = 1L;
}
