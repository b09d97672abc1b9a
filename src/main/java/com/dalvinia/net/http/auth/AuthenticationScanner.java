/*
 * Collects, for each authentication type, how often a recorded testcase was challenged and which
 * identities its requests carried. The constructor creates one analysis per type. run feeds every
 * transaction to scan, which updates both analyses, and callers then read the analyses or ask
 * whether configuration is advised. Counts are never reset, so calling run twice counts every
 * transaction twice.
 */
package com.dalvinia.net.http.auth;

import java.util.EnumMap;
import java.util.Map;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Scans a recorded testcase for server and proxy authentication: challenges (401/407) and the
 * credentials the browser sent.
 */
public class AuthenticationScanner
{
	public AuthenticationScanner(HTTPTestCase testcase)
	{
		_testcase = testcase;
		// Filling the map here means getUsageAnalysis never returns null for a known type.
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
		{
			_analyses.put(type, new AuthenticationUsageAnalysis(type));
		}
	}

	public void run()
	{
		for (HttpTransaction txn : _testcase.getTransactions())
		{
			scan(txn);
		}
	}

	void scan(HttpTransaction txn)
	{
		HttpRequest request = txn.getRequest();
		HttpResponse response = txn.getResponse();
		for (HttpAuthenticationType type : HttpAuthenticationType.values())
		{
			AuthenticationUsageAnalysis analysis = _analyses.get(type);
			if (request != null)
			{
				String credentials = request.getHeaders().getHeaderValueByID(type.getCredentialsHeader());
				if (credentials != null)
				{
					// The request is counted even when decoding yields null, so an unreadable
					// header still marks authentication as found.
					analysis.addCredentials(HttpAuthenticationScheme.decodeCredentials(credentials));
				}
			}
			if (response != null && response.getStatusLine().getStatusCode() == type.getChallengeStatus())
			{
				analysis.addChallenge();
			}
		}
	}

	public AuthenticationUsageAnalysis getUsageAnalysis(HttpAuthenticationType type)
	{
		return _analyses.get(type);
	}

	/** Configuring authentication is advised when the recording met any. */
	public boolean isConfigurationAdvised()
	{
		for (AuthenticationUsageAnalysis analysis : _analyses.values())
		{
			if (analysis.wasAuthenticationFound())
			{
				return true;
			}
		}
		return false;
	}

	private final HTTPTestCase _testcase;
	private final Map<HttpAuthenticationType, AuthenticationUsageAnalysis> _analyses = new EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis>(
			HttpAuthenticationType.class);
}
