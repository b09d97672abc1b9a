/*
 * Describes one route that a RouteFinder tries, and carries its result.
 */
package com.dalvinia.net.http.client;

import java.net.InetAddress;

import com.dalvinia.net.http.HttpResponse;
import com.webperfcenter.browser.BrowserProxySettings;

/**
 * One way to reach a URL: a local address and a proxy configuration, with the outcome of trying it.
 */
public class HttpRoute
{
	HttpRoute(InetAddress outgoing_address, BrowserProxySettings proxy)
	{
		_outgoing_address = outgoing_address;
		_proxy = proxy;
	}

	public final InetAddress _outgoing_address;
	public final BrowserProxySettings _proxy;
	/**
	 * These fields are volatile because the finder thread writes them while other threads read
	 * them. _successful stays false when the check threw.
	 */
	public volatile boolean _successful;
	public volatile Exception _exception;
	public volatile HttpResponse _response;
}
