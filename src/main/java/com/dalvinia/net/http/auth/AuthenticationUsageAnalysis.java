/*
 * Accumulates the counters the scanner feeds in and derives answers from them. These answers are
 * whether any authentication occurred, which identity was used most, and whether credentials went
 * out without waiting for a challenge.
 */
package com.dalvinia.net.http.auth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a recording shows of one kind of authentication (server or proxy): the challenges met and
 * the identities the browser answered with.
 */
public class AuthenticationUsageAnalysis
{
	AuthenticationUsageAnalysis(HttpAuthenticationType type)
	{
		_type = type;
	}

	public HttpAuthenticationType getType()
	{
		return _type;
	}

	void addChallenge()
	{
		_challenges++;
	}

	void addCredentials(FixedIdentity id)
	{
		_credentialed_requests++;
		// A null identity raises only the request count. The map counts each distinct identity
		// through FixedIdentity's value equality.
		if (id != null)
		{
			Integer count = _identities.get(id);
			_identities.put(id, count == null ? 1 : count + 1);
		}
	}

	public boolean wasAuthenticationFound()
	{
		return _challenges > 0 || _credentialed_requests > 0;
	}

	/** The distinct identities seen, in the order first met. */
	public List<FixedIdentity> getIdentities()
	{
		return new ArrayList<FixedIdentity>(_identities.keySet());
	}

	/** The identity used most often (the first met on a tie), or null when none was seen. */
	public FixedIdentity getTopIdentity()
	{
		FixedIdentity top = null;
		int best = 0;
		for (Map.Entry<FixedIdentity, Integer> e : _identities.entrySet())
		{
			// Strictly greater keeps the earlier entry on a tie: if A is seen twice and then B is
			// seen twice, the result is A.
			if (e.getValue() > best)
			{
				best = e.getValue();
				top = e.getKey();
			}
		}
		return top;
	}

	/**
	 * True when the browser sent credentials more often than it was challenged, i.e. it sent them
	 * up front, so the replay should too.
	 */
	public boolean recommendSpeculativeAuthentication()
	{
		// Example: 5 credentialed requests and 1 challenge give true; 2 and 2 give false.
		return _credentialed_requests > _challenges;
	}

	private final HttpAuthenticationType _type;
	private final Map<FixedIdentity, Integer> _identities = new LinkedHashMap<FixedIdentity, Integer>();
	private int _challenges;
	private int _credentialed_requests;
}
