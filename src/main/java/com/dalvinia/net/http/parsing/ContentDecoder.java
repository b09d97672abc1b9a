/*
 * Turns stored message bodies into usable content and text. decodeContent strips the transfer
 * framing with the parser that BodyParserFactory chooses, then the content encoding with a
 * ContentParser. getCharset and the text methods choose the charset for turning bytes into
 * strings.
 */
package com.dalvinia.net.http.parsing;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;

/**
 * Turns a message body into its content: transfer encoding and content encoding removed.
 */
public class ContentDecoder
{
	/** The decoded content, or an empty array when the message has no body. */
	public static byte[] decodeContent(BaseMessage message, HttpRequest request) throws ParsingException
	{
		MessageBody body = message.getBody();
		if (body == null)
		{
			return new byte[0];
		}
		// determineParserType picks the decoder, so a chunked body is unchunked and every other
		// body is copied as it is.
		byte[] entity = BodyParser.create(BodyParserFactory.determineParserType(message, request))
			.decode(body.peekBytes(), body.getLength());
		try
		{
			// Content that cannot be decoded becomes ParsingException; a parser class that cannot
			// be built becomes IllegalStateException.
			ContentParser parser = ContentParserFactory.getContentParserType(message).getDeclaredConstructor().newInstance();
			return parser.decode(entity);
		}
		catch (IOException e)
		{
			throw new ParsingException("content cannot be decoded: " + e.getMessage());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The charset of a message's text: the one it names, else ISO-8859-1. */
	public static Charset getCharset(BaseMessage message)
	{
		String name = message.getSpecifiedTextCharsetName();
		try
		{
			// Null, unsupported and illegal names all fall back to ISO-8859-1.
			if (name != null && Charset.isSupported(name))
			{
				return Charset.forName(name);
			}
		}
		catch (IllegalArgumentException e)
		{
			// an illegal name falls back to the default
		}
		return StandardCharsets.ISO_8859_1;
	}

	/** Text of a region of the body bytes (at most max_chars characters), in the message's charset. */
	public static String decodeTextContent(HttpMessage message, int start, int length, int max_chars)
	{
		MessageBody body = message.getBody();
		if (body == null)
		{
			return "";
		}
		Charset charset = message instanceof BaseMessage ? getCharset((BaseMessage)message) : StandardCharsets.ISO_8859_1;
		// The length is clamped to the end of the body: start 90 and length 50 on a 100-byte body
		// read 10 bytes.
		String text = new String(body.peekBytes(), start, Math.min(length, body.getLength() - start), charset);
		// max_chars cuts the decoded text, not the bytes.
		return text.length() > max_chars ? text.substring(0, max_chars) : text;
	}

	/** The response content as text in its charset. */
	public static String decodeText(HttpResponse response) throws ParsingException
	{
		// Passing no request means a HEAD or CONNECT reply is judged by its status and headers
		// alone.
		return new String(decodeContent(response, null), getCharset(response));
	}
}
