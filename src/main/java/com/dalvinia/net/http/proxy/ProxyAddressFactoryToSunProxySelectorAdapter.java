/*
 * Plugs the program's proxy settings into the JDK: select asks a freshly made address factory
 * about each HTTP or HTTPS URI, while other URIs and failure reports go to the replaced selector
 * when one was given.
 */
package com.dalvinia.net.http.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * A JDK {@link ProxySelector} routing HTTP(S) connections made through the JDK (URLConnection, the
 * HTTP client...) as the program's proxy configuration says; other schemes go to the selector it
 * replaced.
 */
public class ProxyAddressFactoryToSunProxySelectorAdapter extends ProxySelector
{
	public ProxyAddressFactoryToSunProxySelectorAdapter(ProxySelector fallback)
	{
		_fallback = fallback;
	}

	@Override
	public List<Proxy> select(URI uri)
	{
		String scheme = uri.getScheme();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
		{
			// A URI without a scheme also lands here; with no fallback it connects directly.
			return _fallback == null ? Collections.singletonList(Proxy.NO_PROXY) : _fallback.select(uri);
		}
		InetSocketAddress address = ProxyAddressFactoryFactory.createDefault().getProxyAddress(uri.getHost(), uri.toString());
		if (address == null)
		{
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		// An HTTP-type proxy serves both schemes; for https the JDK tunnels through it.
		return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException ex)
	{
		if (_fallback != null)
		{
			_fallback.connectFailed(uri, address, ex);
		}
	}

	private final ProxySelector _fallback;
}
