/*
 * Holds one virtual user's mutable state: a parameter provider, a network context, named
 * byte-array variables and a cookie map from name to value. The variable and cookie maps are
 * guarded by this object's monitor and keep insertion order; the provider and context references
 * are set and read without locking. The name set and the cookie map are handed out as copies, but
 * getVariable returns the stored array itself.
 */
package com.dalvinia.net.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.webperfcenter.param.ParameterProvider;

/**
 * What a virtual user holds while it runs a testcase: its variables (values extractors took
 * from responses), its cookies and its dataset rows.
 */
public class UserState
{
	public ParameterProvider getParameterProvider()
	{
		return _parameters;
	}

	public void setParameterProvider(ParameterProvider parameters)
	{
		_parameters = parameters;
	}

	public synchronized Set<String> getUserVariableNames()
	{
		// Copying into a LinkedHashSet before wrapping gives a snapshot in insertion order that
		// later setVariable calls do not change.
		return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(_variables.keySet()));
	}

	/** The variable's bytes, or null when it is not set. */
	public synchronized byte[] getVariable(String name)
	{
		return _variables.get(name);
	}

	/** Sets the variable; a null value removes it. */
	public synchronized void setVariable(String name, byte[] value)
	{
		// Because null is never stored, a null from getVariable always means the variable is
		// unset.
		if (value == null) _variables.remove(name);
		else _variables.put(name, value);
	}

	public synchronized void clearVariables()
	{
		// Clears the variables only; cookies and the parameter provider are kept.
		_variables.clear();
	}

	/** The value of the cookie the user holds under that name, or null. */
	public synchronized String getCookieValue(String name)
	{
		return _cookies.get(name);
	}

	/** Sets a cookie; a null value removes it. */
	public synchronized void setCookieValue(String name, String value)
	{
		// Replacing a cookie keeps its first position in iteration order, because LinkedHashMap
		// keeps insertion order when a key is put again.
		if (value == null) _cookies.remove(name);
		else _cookies.put(name, value);
	}

	public synchronized Map<String, String> getCookies()
	{
		// Returns a copy, so callers may iterate or change it without holding the lock.
		return new LinkedHashMap<String, String>(_cookies);
	}

	/** The network context the user's requests go through (set as it plays each); null before its first. */
	public NetworkContext getNetworkContext()
	{
		return _context;
	}

	public void setNetworkContext(NetworkContext context)
	{
		_context = context;
	}

	private ParameterProvider _parameters;
	private NetworkContext _context;
	private final Map<String, byte[]> _variables = new LinkedHashMap<String, byte[]>();
	private final Map<String, String> _cookies = new LinkedHashMap<String, String>();
}
