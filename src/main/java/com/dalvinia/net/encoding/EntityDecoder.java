/*
 * Decodes with the commons-lang3 HTML 4 unescaper; the factory first checks once that the library
 * can be loaded.
 */
package com.dalvinia.net.encoding;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Replaces HTML character references (named, decimal and hexadecimal) by their characters.
 */
public class EntityDecoder extends ChainedDecoder
{
	private EntityDecoder(IMultiPassVariableDecoder sub)
	{
		super(sub);
	}

	/**
	 * @param sub  the decoder the result goes to next
	 * @throws IOException when the entity table cannot be loaded
	 */
	@SuppressWarnings("deprecation")
	public static EntityDecoder getHtmlEntityDecoder(IMultiPassVariableDecoder sub) throws IOException
	{
		try
		{
			// A throwaway call that forces the library class to load, so a missing library
			// surfaces here as IOException rather than as a LinkageError during decoding.
			StringEscapeUtils.unescapeHtml4("&amp;");
		}
		catch (LinkageError e)
		{
			throw new IOException("HTML entity table unavailable", e);
		}
		return new EntityDecoder(sub);
	}

	@Override
	@SuppressWarnings("deprecation")
	String decode(String value)
	{
		return StringEscapeUtils.unescapeHtml4(value);
	}

	private static final long serialVersionUID = 1L;
}
