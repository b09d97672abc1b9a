/*
 * Answers the per-request proxy question for a connection: a proxy address or null, plus optional
 * proxy credentials.
 */
package com.dalvinia.net.http.proxy;

import java.net.InetSocketAddress;

import com.dalvinia.net.http.auth.FixedIdentity;

/**
 * Decides, for each request, whether it goes through a proxy and which one.
 */
public interface iProxyAddressFactory
{
	/** Whether any request may go through a proxy. */
	boolean useProxy();

	/** The proxy for a request to {@code host} for {@code url}, or null to connect directly. */
	InetSocketAddress getProxyAddress(String host, String url);

	/** The credentials the proxies take, or null for none. */
	default FixedIdentity getProxyCredentials()
	{
		// Implementations without proxy authentication can keep this default, which reports no
		// credentials.
		return null;
	}
}
