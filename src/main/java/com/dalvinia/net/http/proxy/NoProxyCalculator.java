/*
 * Address factory for direct connections: useProxy is false and every lookup yields a null
 * address.
 */
package com.dalvinia.net.http.proxy;

import java.net.InetSocketAddress;

/**
 * Every request connects directly.
 */
public class NoProxyCalculator implements iProxyAddressFactory
{
	public boolean useProxy()
	{
		return false;
	}

	public InetSocketAddress getProxyAddress(String host, String url)
	{
		return null;
	}
}
