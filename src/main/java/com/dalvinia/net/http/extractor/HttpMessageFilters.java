/*
 * Supplies the three whole-message filters as enum constants, exposed through interface-typed
 * fields, and builds the filter list offered for a response. Content text is decoded with the
 * message's own charset, while the start line and headers use ISO-8859-1.
 */
package com.dalvinia.net.http.extractor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;
import com.webperfcenter.util.TextFactory;

/**
 * The predefined message filters, and the list offered for a response.
 */
public class HttpMessageFilters
{
	private HttpMessageFilters()
	{
	}

	/** The whole-message parts; an enum so they stay the same objects when read back. */
	enum Part implements HttpMessageFilter
	{
		START_LINE, HEADERS, CONTENT;

		public ByteArrayBuffer capture(BaseMessage message)
		{
			byte[] bytes = captureBytes(message);
			return bytes == null ? null : new ByteArrayBuffer(bytes);
		}

		public String captureText(BaseMessage message)
		{
			byte[] bytes = captureBytes(message);
			return bytes == null ? null : new String(bytes, this == CONTENT ? ContentDecoder.getCharset(message) : StandardCharsets.ISO_8859_1);
		}

		byte[] captureBytes(BaseMessage message)
		{
			switch (this)
			{
				case START_LINE:
					return message.getStartLine().toString().getBytes(StandardCharsets.ISO_8859_1);
				case HEADERS:
					HeaderSet headers = message.getHeaders();
					// Copies only getLength() bytes from the array that peekBytes returns, so
					// changes to the result never reach that array.
					byte[] all = headers.peekBytes();
					byte[] copy = new byte[headers.getLength()];
					System.arraycopy(all, 0, copy, 0, copy.length);
					return copy;
				default:
					try
					{
						// Content that fails to decode counts as a missing part, so the extractor
						// reports that its source was not found.
						return ContentDecoder.decodeContent(message, null);
					}
					catch (ParsingException e)
					{
						return null;
					}
			}
		}

		public String getName()
		{
			// Display names come from the text resource key HttpMessageFilters plus the constant
			// name, for example HttpMessageFilters.CONTENT.
			return TextFactory.getText("HttpMessageFilters." + name());
		}
	}

	/** The start line. */
	public static final HttpMessageFilter START_LINE = Part.START_LINE;
	/** All headers. */
	public static final HttpMessageFilter HEADERS = Part.HEADERS;
	/** The content, decoded. */
	public static final HttpMessageFilter CONTENT = Part.CONTENT;

	/** Start line, headers, content, then a filter for each header the response has. */
	public static List<HttpMessageFilter> getAllFilters(HttpResponse response)
	{
		List<HttpMessageFilter> filters = new ArrayList<HttpMessageFilter>();
		filters.add(START_LINE);
		filters.add(HEADERS);
		filters.add(CONTENT);
		// Without a response, only the three fixed filters are offered.
		if (response != null)
		{
			HeaderSet headers = response.getHeaders();
			// Lowercasing plus a LinkedHashSet drops repeats and keeps first-seen order:
			// Set-Cookie, Content-Type, set-cookie give filters for set-cookie and content-type.
			Set<String> names = new LinkedHashSet<String>();
			for (int i = 0; i < headers.getNumberHeaders(); i++)
			{
				names.add(headers.getHeaderName(i).toLowerCase());
			}
			for (String name : names)
			{
				filters.add(new HttpHeaderMessageFilter(name));
			}
		}
		return filters;
	}
}
