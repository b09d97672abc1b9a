/*
 * Parses HTTP messages straight off a stream: a start line, header lines up to the blank line,
 * then a body whose framing BodyParserFactory chooses from the message (and, for responses, the
 * request) and the matching BodyParser reads. readLine pulls single bytes, so it never consumes
 * past a line's LF.
 */
package com.dalvinia.net.http.parsing;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;

/**
 * Reads HTTP/1.1 requests and responses from a byte stream as they come on the wire.
 */
public class HttpMessageParser
{
	public static HttpRequest parseRequest(InputStream in) throws IOException, ParsingException
	{
		String line = readLine(in);
		while (line.length() == 0)
		{
			line = readLine(in); // blank lines before a request are ignored
		}
		HttpRequest request = new HttpRequest(RequestLine.parse(line), parseHeaders(in), null);
		readBody(in, request, null);
		return request;
	}

	/** Reads a response; request (may be null) is the request it answers. 1xx responses other than 101 are skipped. */
	public static HttpResponse parseResponse(InputStream in, HttpRequest request) throws IOException, ParsingException
	{
		while (true)
		{
			// Every response, interim ones included, has its headers and body read so the stream
			// ends up at the next status line.
			HttpResponse response = new HttpResponse(StatusLine.parse(readLine(in)), parseHeaders(in), null);
			readBody(in, response, request);
			int status = response.getStatusLine().getStatusCode();
			// Example: "100 Continue" followed by "200 OK" returns the 200; 101 is returned
			// because after it the connection no longer carries HTTP.
			if (status / 100 != 1 || status == 101)
			{
				return response;
			}
		}
	}

	private static void readBody(InputStream in, BaseMessage message, HttpRequest request) throws IOException, ParsingException
	{
		byte[] body = BodyParser.create(BodyParserFactory.determineParserType(message, request)).read(in, message);
		// An empty body leaves the message's body unset (the constructors got null) rather than
		// holding an empty MessageBody.
		if (body.length > 0)
		{
			message.setBody(new MessageBody(body));
		}
	}

	/** Reads header lines up to the blank line; folded continuation lines are joined. */
	public static HeaderSet parseHeaders(InputStream in) throws IOException, ParsingException
	{
		HeaderSet headers = new HeaderSet();
		String name = null;
		StringBuilder value = null;
		for (String line; (line = readLine(in)).length() > 0;)
		{
			// A line starting with space or tab continues the previous header and is appended
			// after a single space; before any header it is parsed as an ordinary line instead.
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null)
			{
				value.append(' ').append(line.trim());
				continue;
			}
			// A header is stored only when the next header or the blank line is reached, so its
			// continuation lines are gathered first.
			if (name != null)
			{
				headers.addHeader(name, value.toString());
			}
			int colon = line.indexOf(':');
			// A line with no colon, or with a colon first (an empty name), is rejected.
			if (colon <= 0)
			{
				throw new ParsingException("invalid header line: " + line);
			}
			name = line.substring(0, colon).trim();
			value = new StringBuilder(line.substring(colon + 1).trim());
		}
		if (name != null)
		{
			headers.addHeader(name, value.toString());
		}
		return headers;
	}

	/** Reads one line ending in LF (a CR before it is dropped) as ISO-8859-1 text. */
	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Stream end before the LF throws EOFException, even when no byte was read, so a closed
		// connection surfaces as an exception rather than an empty line.
		for (int b; (b = in.read()) != '\n';)
		{
			if (b < 0)
			{
				throw new EOFException("connection closed within a line");
			}
			line.write(b);
		}
		byte[] bytes = line.toByteArray();
		int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
		// ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
		return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
	}
}
