/*
 * Holds a message's start line, headers and body, and writes them back to wire form by joining
 * each part's bytes in order. A part's byte array may be longer than its content, so every write
 * and every length uses the part's own length. A null body counts as zero bytes.
 */
package com.dalvinia.net.http;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/**
 * Common part of requests and responses: start line, headers and body, writable as wire bytes.
 */
public abstract class BaseMessage implements HttpMessage, Serializable
{
	protected BaseMessage(StartLine start, HeaderSet headers, MessageBody body)
	{
		_start = start;
		_headers = headers;
		_body = body;
	}

	public StartLine getStartLine()
	{
		return _start;
	}

	public HeaderSet getHeaders()
	{
		return _headers;
	}

	public MessageBody getBody()
	{
		return _body;
	}

	public void setBody(MessageBody body)
	{
		_body = body;
	}

	/** The charset named in the Content-Type header, or null. */
	public String getSpecifiedTextCharsetName()
	{
		HeaderValueAttributesMap map = _headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		// Null when the header is missing or carries no charset attribute.
		return map == null ? null : map.getAttribute("charset");
	}

	/** The message as sent on the wire. */
	public byte[] toBytes()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The start line is written with its line terminators. The header bytes already end with
		// the blank line that separates them from the body.
		out.write(_start.peekBytes(), 0, _start.getLengthWithLineTerminators());
		out.write(_headers.peekBytes(), 0, _headers.getLength());
		if (_body != null)
		{
			out.write(_body.peekBytes(), 0, _body.getLength());
		}
		return out.toByteArray();
	}

	/** The number of bytes the message takes on the wire. */
	public int getLength()
	{
		return _start.getLengthWithLineTerminators() + _headers.getLength() + (_body == null ? 0 : _body.getLength());
	}

	@Override
	public String toString()
	{
		return _start.toString();
	}

	protected StartLine _start;
	protected final HeaderSet _headers;
	protected MessageBody _body;
	private static final long serialVersionUID = 1L;
}
