/*
 * Reads exactly the number of bytes that its Content-Length header gives.
 */
package com.dalvinia.net.http.parsing;

import java.io.IOException;
import java.io.InputStream;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;

/**
 * A body delimited by its Content-Length header.
 */
public class BodyParserLength extends BodyParser
{
	@Override
	public byte[] read(InputStream in, BaseMessage message) throws IOException, ParsingException
	{
		String value = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_LENGTH);
		int length;
		try
		{
			// A non-numeric value gives ParsingException.
			length = Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ParsingException("invalid Content-Length: " + value);
		}
		byte[] body = in.readNBytes(length);
		// Running out of bytes before the end is an error: Content-Length 10 with 6 bytes gives
		// "body ended after 6 of 10 bytes".
		if (body.length < length)
		{
			throw new ParsingException("body ended after " + body.length + " of " + length + " bytes");
		}
		return body;
	}
}
