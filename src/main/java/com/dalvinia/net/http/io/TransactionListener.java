/*
 * Callback for each step of a transaction on a connection: request started and completed, response
 * started and completed, a restart, or a failure with its Error. Every call names the connection
 * as well as the transaction.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.util.Error;

/**
 * Hears the steps of the transactions that go over a connection.
 */
public interface TransactionListener
{
	void requestStarted(HttpTransaction txn, ChannelConnectionHandler connection);

	void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connection);

	void responseStarted(HttpTransaction txn, ChannelConnectionHandler connection);

	void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connection);

	/** The transaction is sent again because the server closed a kept-alive connection. */
	void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection);

	void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connection, Error error);
}
