/*
 * Static, non-instantiable helper that turns settings into an address factory: a direct one, or a
 * manual factory carrying the settings' hosts, ports, exceptions and credentials.
 */
package com.dalvinia.net.http.proxy;

import com.webperfcenter.browser.BrowserProxySettings;

/**
 * Makes the address factory for the network proxy configuration in force.
 */
public class ProxyAddressFactoryFactory
{
	private ProxyAddressFactoryFactory()
	{
	}

	/** The factory for the current network settings; direct when no configuration is in force. */
	public static iProxyAddressFactory createDefault()
	{
		// The manager's default is read on every call, so each factory reflects the settings in
		// force at that moment.
		return create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
	}

	/** Direct for no settings or settings that use no proxy. */
	public static iProxyAddressFactory create(BrowserProxySettings settings)
	{
		if (settings == null || !settings.useProxy())
		{
			return new NoProxyCalculator();
		}
		ManualProxyAddressFactory proxies = new ManualProxyAddressFactory(settings.getHttpProxyHost(), settings.getHttpProxyPort(),
				settings.getHttpsProxyHost(), settings.getHttpsProxyPort(), settings.getProxyExceptions());
		proxies.setProxyCredentials(settings.getProxyCredentials());
		return proxies;
	}
}
