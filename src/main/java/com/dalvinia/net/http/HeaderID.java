/*
 * Names an HTTP header and compares names without regard to case, so an id matches header lines in
 * a HeaderSet however the sender capitalized them. Common headers are shared constants; others are
 * built when needed with the public constructor.
 */
package com.dalvinia.net.http;

import java.io.Serializable;
import java.util.Locale;

/**
 * Identifies an HTTP header by its case-insensitive name.
 */
public final class HeaderID implements Serializable
{
	public static final HeaderID ACCEPT_ENCODING = new HeaderID("Accept-Encoding");
	public static final HeaderID CONNECTION = new HeaderID("Connection");
	public static final HeaderID CONTENT_ENCODING = new HeaderID("Content-Encoding");
	public static final HeaderID CONTENT_LENGTH = new HeaderID("Content-Length");
	public static final HeaderID CONTENT_TYPE = new HeaderID("Content-Type");
	public static final HeaderID COOKIE = new HeaderID("Cookie");
	public static final HeaderID DATE = new HeaderID("Date");
	public static final HeaderID HOST = new HeaderID("Host");
	public static final HeaderID LOCATION = new HeaderID("Location");
	public static final HeaderID SERVER = new HeaderID("Server");
	public static final HeaderID SET_COOKIE = new HeaderID("Set-Cookie");
	public static final HeaderID TRANSFER_ENCODING = new HeaderID("Transfer-Encoding");

	public HeaderID(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	/** True when the given header name is this header's name, ignoring case. */
	public boolean matches(String name)
	{
		return _name.equalsIgnoreCase(name);
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality uses the same case-blind test as matches, so new HeaderID("content-type")
		// equals CONTENT_TYPE.
		return o instanceof HeaderID && matches(((HeaderID)o)._name);
	}

	@Override
	public int hashCode()
	{
		// Hashing the Locale.ROOT lowercase form puts ids that are equal apart from case in the
		// same hash bucket.
		return _name.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private static final long serialVersionUID = 1L;
}
