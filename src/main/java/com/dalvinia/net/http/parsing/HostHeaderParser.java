/*
 * Static helpers that find the port separator once per call and split a Host value around it.
 */
package com.dalvinia.net.http.parsing;

/**
 * Splits a Host header value ("host", "host:port", "[v6addr]:port") into host and port.
 */
public class HostHeaderParser
{
	/** The host part; IPv6 brackets are kept. */
	public static String getHost(String hostport)
	{
		int colon = portColon(hostport);
		return colon < 0 ? hostport : hostport.substring(0, colon);
	}

	/** The port, or the default port (443 when secure, else 80) when none is given. */
	public static int getPort(String hostport, boolean secure)
	{
		int colon = portColon(hostport);
		return colon < 0 ? (secure ? 443 : 80) : Integer.parseInt(hostport.substring(colon + 1).trim());
	}

	private static int portColon(String hostport)
	{
		int colon = hostport.lastIndexOf(':');
		// The last colon is the port separator only if no ']' follows it and it is either the sole
		// colon or the value is bracketed: "[::1]:8080" gives 5, while "::1" and "[::1]" give -1.
		return colon < 0 || hostport.indexOf(']', colon) >= 0 || (hostport.indexOf(':') != colon && !hostport.startsWith("[")) ? -1 : colon;
	}
}
