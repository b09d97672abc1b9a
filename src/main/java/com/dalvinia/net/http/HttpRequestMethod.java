/*
 * Represents a request method by its exact name. parse returns the shared constant for GET, POST,
 * HEAD or CONNECT and a new instance for any other name.
 */
package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * An HTTP request method such as GET or POST.
 */
public final class HttpRequestMethod implements Serializable
{
	public static final HttpRequestMethod GET = new HttpRequestMethod("GET");
	public static final HttpRequestMethod POST = new HttpRequestMethod("POST");
	public static final HttpRequestMethod HEAD = new HttpRequestMethod("HEAD");
	public static final HttpRequestMethod CONNECT = new HttpRequestMethod("CONNECT");

	public HttpRequestMethod(String name)
	{
		_name = name;
	}

	public static HttpRequestMethod parse(String name)
	{
		for (HttpRequestMethod m : new HttpRequestMethod[] { GET, POST, HEAD, CONNECT })
		{
			// Names compare case-sensitively, so "get" yields a new instance that is not equal to
			// GET.
			if (m._name.equals(name)) return m;
		}
		return new HttpRequestMethod(name);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof HttpRequestMethod && ((HttpRequestMethod)o)._name.equals(_name);
	}

	@Override
	public int hashCode()
	{
		return _name.hashCode();
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private static final long serialVersionUID = 1L;
}
