/*
 * Reads and decodes chunked bodies with one routine. read keeps the wire bytes, framing included,
 * and decode runs the same routine over those bytes to keep only the data.
 */
package com.dalvinia.net.http.parsing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.dalvinia.net.http.BaseMessage;

/**
 * A body sent with "Transfer-Encoding: chunked". The wire bytes keep the chunk framing;
 * {@link #decode} joins the chunks.
 */
public class BodyParserChunked extends BodyParser
{
	@Override
	public byte[] read(InputStream in, BaseMessage message) throws IOException, ParsingException
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		readChunks(in, wire, null);
		return wire.toByteArray();
	}

	@Override
	public byte[] decode(byte[] wire, int length) throws ParsingException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try
		{
			// IOExceptions are rethrown as ParsingException, the only checked type decode
			// declares.
			readChunks(new ByteArrayInputStream(wire, 0, length), null, data);
		}
		catch (IOException e)
		{
			throw new ParsingException(e.getMessage());
		}
		return data.toByteArray();
	}

	/** Copies chunks, framing included, to wire and their data to data (either may be null). */
	private static void readChunks(InputStream in, ByteArrayOutputStream wire, ByteArrayOutputStream data)
		throws IOException, ParsingException
	{
		while (true)
		{
			String line = HttpMessageParser.readLine(in);
			write(wire, line + "\r\n");
			int size;
			try
			{
				// Chunk extensions after ';' are ignored, so "1a;x=y" gives size 26.
				int semi = line.indexOf(';');
				size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
			}
			catch (NumberFormatException e)
			{
				throw new ParsingException("invalid chunk size: " + line);
			}
			// Size 0 ends the body; trailer lines are copied to the wire form but never to the
			// data.
			if (size == 0)
			{
				// trailers up to the blank line
				for (String t; (t = HttpMessageParser.readLine(in)).length() > 0;)
				{
					write(wire, t + "\r\n");
				}
				write(wire, "\r\n");
				return;
			}
			// A chunk cut short by the end of the stream is an error, not a partial body.
			byte[] chunk = in.readNBytes(size);
			if (chunk.length < size)
			{
				throw new ParsingException("chunk ended early");
			}
			if (wire != null) wire.writeBytes(chunk);
			if (data != null) data.writeBytes(chunk);
			// The line ending after the chunk data is consumed and written to the wire form as a
			// plain CRLF.
			HttpMessageParser.readLine(in);
			write(wire, "\r\n");
		}
	}

	private static void write(ByteArrayOutputStream out, String text)
	{
		if (out != null)
		{
			out.writeBytes(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		}
	}
}
