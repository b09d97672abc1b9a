/*
 * Sends one transaction to its web server through the shared NetworkContext, passing this handler
 * as the connection that its listeners hear about.
 */
package com.dalvinia.net.http.io;

import java.io.IOException;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.ParsingException;

/**
 * A connection to a web server that one transaction goes over.
 */
public class ServerConnectionHandler extends ChannelConnectionHandler
{
	public ServerConnectionHandler(NetworkContext context)
	{
		_context = context;
	}

	/** The request being sent. */
	public MessageAssembler getAssembler()
	{
		return _assembler;
	}

	/** Sends the transaction's request and reads its response, telling the listeners each step. */
	public HttpResponse send(HttpTransaction txn) throws IOException, ParsingException
	{
		// Set before the exchange, so getAssembler already yields the request while it is being
		// sent.
		_assembler.setMessage(txn.getRequest());
		return _context.exchange(txn, this);
	}

	private final NetworkContext _context;
	private final MessageAssembler _assembler = new MessageAssembler();
}
