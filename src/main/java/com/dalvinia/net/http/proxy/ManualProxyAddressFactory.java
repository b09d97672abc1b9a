/*
 * Builds its proxy addresses and wildcard patterns once in the constructor, then answers each
 * lookup by checking the exception patterns first and the URL scheme second; only the credentials
 * can change afterwards.
 */
package com.dalvinia.net.http.proxy;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.dalvinia.net.http.auth.FixedIdentity;

/**
 * Routes requests through the proxies of a manual configuration: secure URLs through its HTTPS
 * proxy (its HTTP proxy when it names none), others through its HTTP proxy; hosts matching an
 * exception ("localhost", "*.intranet", "10.*") connect directly.
 */
public class ManualProxyAddressFactory implements iProxyAddressFactory
{
	public ManualProxyAddressFactory(String http_host, int http_port, String https_host, int https_port, List<String> exceptions)
	{
		// A blank HTTP host means no HTTP proxy; a blank HTTPS host reuses whatever the HTTP proxy
		// is, possibly null.
		_http = isEmpty(http_host) ? null : new InetSocketAddress(http_host, http_port);
		_https = isEmpty(https_host) ? _http : new InetSocketAddress(https_host, https_port);
		for (String exception : exceptions == null ? Collections.<String>emptyList() : exceptions)
		{
			if (!isEmpty(exception))
			{
				// Each '*' closes and reopens the literal quote around '.*': "*.intranet" becomes
				// \Q\E.*\Q.intranet\E, matching "a.intranet" and, through the case flag,
				// "A.INTRANET".
				_exceptions.add(Pattern.compile(Pattern.quote(exception.trim()).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
			}
		}
	}

	public boolean useProxy()
	{
		return _http != null || _https != null;
	}

	public InetSocketAddress getProxyAddress(String host, String url)
	{
		for (Pattern exception : _exceptions)
		{
			if (host != null && exception.matcher(host).matches())
			{
				return null;
			}
		}
		// The scheme test ignores case; a null URL goes to the HTTP proxy.
		return url != null && url.regionMatches(true, 0, "https:", 0, 6) ? _https : _http;
	}

	@Override
	public FixedIdentity getProxyCredentials()
	{
		return _credentials;
	}

	public void setProxyCredentials(FixedIdentity credentials)
	{
		_credentials = credentials;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	private final InetSocketAddress _http;
	private final InetSocketAddress _https;
	private final List<Pattern> _exceptions = new ArrayList<Pattern>();
	private FixedIdentity _credentials;
}
