/*
 * Reads a body that has no length marker, blocking until the server closes the stream and
 * returning everything read.
 */
package com.dalvinia.net.http.parsing;

import java.io.IOException;
import java.io.InputStream;

import com.dalvinia.net.http.BaseMessage;

/**
 * A response body that ends when the server closes the connection.
 */
public class BodyParserEOS extends BodyParser
{
	@Override
	public byte[] read(InputStream in, BaseMessage message) throws IOException
	{
		return in.readAllBytes();
	}
}
