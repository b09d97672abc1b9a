/*
 * Reads nothing and returns an empty body, leaving the stream at the start of whatever follows.
 */
package com.dalvinia.net.http.parsing;

import java.io.InputStream;

import com.dalvinia.net.http.BaseMessage;

/**
 * A message that has no body (HEAD responses, 1xx, 204, 304, requests without a length).
 */
public class BodyParserNone extends BodyParser
{
	@Override
	public byte[] read(InputStream in, BaseMessage message)
	{
		return new byte[0];
	}
}
