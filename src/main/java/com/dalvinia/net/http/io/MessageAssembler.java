/*
 * Shares the message in flight between threads; the volatile field makes each setMessage visible
 * to later getMessage calls.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.http.BaseMessage;

/**
 * Holds the message a connection is sending or receiving.
 */
public class MessageAssembler
{
	public BaseMessage getMessage()
	{
		return _message;
	}

	void setMessage(BaseMessage message)
	{
		_message = message;
	}

	private volatile BaseMessage _message;
}
