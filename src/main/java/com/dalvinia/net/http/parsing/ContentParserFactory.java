/*
 * Maps a message's Content-Encoding header to a decoder class, which callers instantiate; the
 * value is trimmed and lower-cased, so " GZip " matches.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;

/**
 * Chooses the content parser from a message's Content-Encoding header.
 */
public class ContentParserFactory
{
	public static Class<? extends ContentParser> getContentParserType(BaseMessage message)
	{
		String ce = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_ENCODING);
		if (ce != null)
		{
			ce = ce.trim().toLowerCase();
			if (ce.equals("gzip") || ce.equals("x-gzip")) return GzipContentParser.class;
			if (ce.equals("deflate")) return ZlibContentParser.class;
		}
		// A missing header, an unknown coding or a list of codings such as "gzip, br" all end
		// here.
		return ContentParser.class;
	}
}
