/*
 * Base for reading HTTP message bodies. Subclasses read the wire bytes, decode strips the framing,
 * and create builds a parser from the class that BodyParserFactory picks.
 */
package com.dalvinia.net.http.parsing;

import java.io.IOException;
import java.io.InputStream;

import com.dalvinia.net.http.BaseMessage;

/**
 * Reads a message body from the wire in one of the ways HTTP/1.1 delimits it.
 */
public abstract class BodyParser
{
	/** Reads the body that follows the message's headers and returns its wire bytes. */
	public abstract byte[] read(InputStream in, BaseMessage message) throws IOException, ParsingException;

	/** Removes the transfer encoding from wire bytes; the plain delimiters keep them as they are. */
	public byte[] decode(byte[] wire, int length) throws ParsingException
	{
		// Copies only the first length bytes, so a larger buffer yields just the body, in a new
		// array.
		byte[] copy = new byte[length];
		System.arraycopy(wire, 0, copy, 0, length);
		return copy;
	}

	/** A new parser of the given type. */
	public static BodyParser create(Class<? extends BodyParser> type)
	{
		try
		{
			// Needs a no-argument constructor, which every parser here has; a reflective failure
			// becomes IllegalStateException.
			return type.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
