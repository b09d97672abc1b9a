/*
 * Wraps an HTTP version string whose equality and hash go by the text alone, so a parsed version
 * equals the shared V10 or V11 constant whenever the text matches.
 */
package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * An HTTP protocol version such as HTTP/1.1.
 */
public final class HttpVersion implements Serializable
{
	public static final HttpVersion V10 = new HttpVersion("HTTP/1.0");
	public static final HttpVersion V11 = new HttpVersion("HTTP/1.1");

	public HttpVersion(String text)
	{
		_text = text;
	}

	public static HttpVersion parse(String text)
	{
		// The match is exact and case-sensitive: "HTTP/1.1" yields the V11 instance, while
		// "http/1.1" yields a new version that does not equal it.
		if (V11._text.equals(text)) return V11;
		if (V10._text.equals(text)) return V10;
		return new HttpVersion(text);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof HttpVersion && ((HttpVersion)o)._text.equals(_text);
	}

	@Override
	public int hashCode()
	{
		return _text.hashCode();
	}

	@Override
	public String toString()
	{
		return _text;
	}

	private final String _text;
	private static final long serialVersionUID = 1L;
}
