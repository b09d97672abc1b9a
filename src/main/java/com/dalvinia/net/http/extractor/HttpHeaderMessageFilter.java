/*
 * Selects one header by name, ignoring case, and returns every matching value joined with
 * newlines, or null when the header is absent.
 */
package com.dalvinia.net.http.extractor;

import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * The value of one header (each value on its own line when the header repeats).
 */
public class HttpHeaderMessageFilter implements HttpMessageFilter
{
	public HttpHeaderMessageFilter(String header_name)
	{
		_header_name = header_name;
	}

	public String getHeaderName()
	{
		return _header_name;
	}

	public ByteArrayBuffer capture(BaseMessage message)
	{
		String text = captureText(message);
		// Encodes the joined text as ISO-8859-1.
		return text == null ? null : new ByteArrayBuffer(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	public String captureText(BaseMessage message)
	{
		HeaderSet headers = message.getHeaders();
		StringBuilder values = null;
		for (int i = 0; i < headers.getNumberHeaders(); i++)
		{
			if (headers.getHeaderName(i).equalsIgnoreCase(_header_name))
			{
				// A newline goes before every value except the first. For example, two Set-Cookie
				// values a=1 and b=2 give a=1, a newline, then b=2.
				values = values == null ? new StringBuilder() : values.append('\n');
				values.append(headers.getHeaderValue(i));
			}
		}
		return values == null ? null : values.toString();
	}

	public String getName()
	{
		// The header name, as given, also serves as the display name.
		return _header_name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof HttpHeaderMessageFilter && _header_name.equalsIgnoreCase(((HttpHeaderMessageFilter)o)._header_name);
	}

	@Override
	public int hashCode()
	{
		// Lowercasing keeps the hash consistent with the case-insensitive equals.
		return _header_name.toLowerCase().hashCode();
	}

	private final String _header_name;

	private static final long serialVersionUID = 1L;
}
