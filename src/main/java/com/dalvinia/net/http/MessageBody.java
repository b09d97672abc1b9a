/*
 * Holds the wire bytes with a separate valid length, so a buffer larger than the body can be
 * stored as it is.
 */
package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * The body of a message as sent on the wire (still transfer- and content-encoded).
 */
public class MessageBody implements Serializable
{
	public MessageBody(byte[] bytes)
	{
		this(bytes, bytes.length);
	}

	/**
	 * The length is not checked against the array, so readers must use it and not bytes.length; an
	 * 8192-byte buffer with length 300 holds 300 body bytes.
	 */
	public MessageBody(byte[] bytes, int length)
	{
		_bytes = bytes;
		_length = length;
	}

	/** The stored array; valid up to {@link #getLength()}. */
	public byte[] peekBytes()
	{
		return _bytes;
	}

	public int getLength()
	{
		return _length;
	}

	private final byte[] _bytes;
	private final int _length;
	private static final long serialVersionUID = 1L;
}
