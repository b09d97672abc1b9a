/*
 * Answers a content request with the selected transaction's own request and response, read from
 * the selection on every call rather than copied.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

/**
 * A content request answered by the selected transaction itself (its messages may differ from
 * the transaction's, e.g. for a replay error).
 */
class SelectionMatch extends ContentRequestInterceptMatch
{
	SelectionMatch(iTransactionSelection selection)
	{
		_selection = selection;
	}

	@Override
	public HttpRequest getRequest()
	{
		return _selection.getRequest();
	}

	@Override
	public HttpResponse getResponse()
	{
		return _selection.getResponse();
	}

	@Override
	public boolean isSecure()
	{
		// Only the secure flag comes from the selection's transaction, not from the selection's
		// messages.
		return _selection.getTransaction().isSecure();
	}

	private final iTransactionSelection _selection;
}
