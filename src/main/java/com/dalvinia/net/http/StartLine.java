/*
 * Keeps the first line of an HTTP message as text and builds its wire bytes on demand with CRLF
 * added; subclasses pass the joined line up and keep the parsed parts themselves.
 */
package com.dalvinia.net.http;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The first line of an HTTP message, kept as its text without the line terminator.
 */
public abstract class StartLine implements Serializable
{
	protected StartLine(String text)
	{
		_text = text;
	}

	/** The line's bytes followed by CRLF; valid up to {@link #getLengthWithLineTerminators()}. */
	public byte[] peekBytes()
	{
		// Builds a fresh array on every call, encoded as ISO-8859-1, so characters outside that
		// set become '?'.
		return (_text + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	public int getLengthWithLineTerminators()
	{
		return _text.length() + 2;
	}

	/** True when both lines hold the same bytes (or both are null). */
	public static boolean isEqual(StartLine a, StartLine b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		// Compares encoded bytes, so two lines that differ only in characters that both encode to
		// '?' count as equal.
		return Arrays.equals(a.peekBytes(), b.peekBytes());
	}

	@Override
	public String toString()
	{
		return _text;
	}

	protected final String _text;
	private static final long serialVersionUID = 1L;
}
