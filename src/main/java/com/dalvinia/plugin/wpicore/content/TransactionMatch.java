/*
 * Answers a content request with a recorded transaction, reading its request, response and secure
 * flag from the transaction on every call.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A content request answered by a recorded transaction.
 */
class TransactionMatch extends ContentRequestInterceptMatch
{
	TransactionMatch(HttpTransaction txn)
	{
		_txn = txn;
	}

	@Override
	public HttpRequest getRequest()
	{
		return _txn.getRequest();
	}

	@Override
	public HttpResponse getResponse()
	{
		return _txn.getResponse();
	}

	@Override
	public boolean isSecure()
	{
		return _txn.isSecure();
	}

	private final HttpTransaction _txn;
}
