/*
 * Strips the recorded server and proxy credentials headers from every request while a testcase is
 * enumerated.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;

/**
 * Visits each transaction of a testcase and removes the recorded credentials headers, so that a
 * replay authenticates with the testcase's identity instead of the recorded one.
 */
public class AuthenticationApplicator extends TestCaseEnumerationAdapter
{
	public void transaction(HttpTransaction txn, int number)
	{
		HttpRequest request = txn.getRequest();
		// A transaction without a recorded request has no headers to strip.
		if (request == null)
		{
			return;
		}
		// Loops over both types, so every Authorization and every Proxy-Authorization header is
		// removed.
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
		{
			request.getHeaders().removeHeaders(type.getCredentialsHeader());
		}
	}
}
