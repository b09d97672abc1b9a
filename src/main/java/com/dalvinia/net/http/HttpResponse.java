/*
 * Adds status-line access to BaseMessage and hands content work to the parsing package. BodyParser
 * removes the body framing, and ContentDecoder decodes the content and picks its charset.
 */
package com.dalvinia.net.http;

import java.nio.charset.Charset;

import com.dalvinia.net.http.parsing.BodyParser;
import com.dalvinia.net.http.parsing.BodyParserFactory;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * An HTTP response.
 */
public class HttpResponse extends BaseMessage
{
	public HttpResponse(StatusLine line, HeaderSet headers, MessageBody body)
	{
		super(line, headers, body);
	}

	public StatusLine getStatusLine()
	{
		return (StatusLine)_start;
	}

	/** The entity length: the body with its transfer encoding removed (0 when none or undecodable). */
	public int getContentLength()
	{
		if (_body == null)
		{
			return 0;
		}
		try
		{
			// Removes the transfer framing with the parser BodyParserFactory picks for this
			// response, then counts the decoded bytes. If a ParsingException is thrown, the raw
			// body length is returned instead.
			return BodyParser.create(BodyParserFactory.determineParserType(this, null)).decode(_body.peekBytes(), _body.getLength()).length;
		}
		catch (ParsingException e)
		{
			return _body.getLength();
		}
	}

	/** The decoded content (chunks joined, gzip/deflate removed), or null when it cannot be decoded. */
	public ByteArrayBuffer getContent()
	{
		try
		{
			return new ByteArrayBuffer(ContentDecoder.decodeContent(this, null));
		}
		catch (ParsingException e)
		{
			// Callers must check for null, because undecodable content does not throw.
			return null;
		}
	}

	/** The charset for the content's text. */
	public Charset getContentTextCharset()
	{
		return ContentDecoder.getCharset(this);
	}

	private static final long serialVersionUID = 1L;
}
