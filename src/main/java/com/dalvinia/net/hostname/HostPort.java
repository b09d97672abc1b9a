/*
 * Holds a checked host name and port, and turns them into socket addresses through a
 * HostnameResolver the caller passes in. The constructor trims the name and rejects blank names
 * and ports outside 1..65535, so every instance can be used as it is. Equality and hashing ignore
 * the name's case, which lets instances act as keys for one endpoint written in different cases.
 * HostName wraps the trimmed name for display.
 */
package com.dalvinia.net.hostname;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A host name and port, compared without regard to the name's case.
 */
public class HostPort implements Serializable
{
	/** @throws IllegalArgumentException for an empty host or a port outside 1..65535 */
	public HostPort(String hostname, int port)
	{
		// A name made only of spaces also fails here, because the name is trimmed before its
		// length is tested.
		if (hostname == null || hostname.trim().length() == 0)
		{
			throw new IllegalArgumentException("no host name");
		}
		if (port < 1 || port > 65535)
		{
			throw new IllegalArgumentException("port out of range: " + port);
		}
		// The name is stored trimmed, so " example.com " and "example.com" give equal instances.
		_host = hostname.trim();
		_port = port;
	}

	public HostName getHostName()
	{
		return new HostName(_host);
	}

	/** A host name as the user wrote it. */
	public static class HostName implements Serializable
	{
		HostName(String name)
		{
			_name = name;
		}

		/** The name as written, for messages. */
		public String getDisplayName()
		{
			return _name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		private final String _name;
		private static final long serialVersionUID = 1L;
	}

	public int getPort()
	{
		return _port;
	}

	/** A socket address for each address the host resolves to; empty when it does not resolve. */
	public Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver resolver)
	{
		Set<InetSocketAddress> result = new LinkedHashSet<InetSocketAddress>();
		try
		{
			// A LinkedHashSet keeps the resolver's order and drops repeated addresses. The
			// exception comes from getAddresses before any element is added, so an unknown host
			// gives an empty set.
			for (InetAddress a : resolver.getAddresses(_host)) result.add(new InetSocketAddress(a, _port));
		}
		catch (UnknownHostException e)
		{
			// an unknown host has no addresses
		}
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof HostPort && ((HostPort)o)._host.equalsIgnoreCase(_host) && ((HostPort)o)._port == _port;
	}

	@Override
	public int hashCode()
	{
		// Lowercasing with Locale.ROOT makes "Example.com:80" and "example.com:80" hash alike, as
		// equals needs for instances it calls equal.
		return _host.toLowerCase(Locale.ROOT).hashCode() * 31 + _port;
	}

	@Override
	public String toString()
	{
		return _host + ":" + _port;
	}

	private final String _host;
	private final int _port;
	private static final long serialVersionUID = 1L;
}
