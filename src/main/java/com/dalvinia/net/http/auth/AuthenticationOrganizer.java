/*
 * Prunes challenged transactions page by page. isChallenge decides by matching the response status
 * against each authentication type's challenge code. The page's main transaction is kept even when
 * it was challenged.
 */
package com.dalvinia.net.http.auth;

import java.util.List;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Removes the recorded authentication handshakes from a testcase: a replay makes its own, with the
 * identity configured for the testcase.
 */
public class AuthenticationOrganizer
{
	private AuthenticationOrganizer()
	{
	}

	/** Removes each challenged (401/407) transaction that is not the page's own transaction. */
	public static void reorganize(HTTPTestCase testcase)
	{
		for (WebPage page : testcase.getWebPages())
		{
			List<HttpTransaction> txns = page.getTransactions();
			// Walks backwards so that removing by index does not shift the entries still to be
			// visited.
			for (int index = txns.size() - 1; index >= 0; index--)
			{
				HttpTransaction txn = txns.get(index);
				if (txn != page.getPageTransaction() && isChallenge(txn))
				{
					page.remove(index);
				}
			}
		}
	}

	static boolean isChallenge(HttpTransaction txn)
	{
		HttpResponse response = txn.getResponse();
		// A transaction without a response cannot be a challenge.
		if (response == null)
		{
			return false;
		}
		int status = response.getStatusLine().getStatusCode();
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
		{
			if (status == type.getChallengeStatus())
			{
				return true;
			}
		}
		return false;
	}
}
