package com.dalvinia.net.http.proxy;

import com.webperfcenter.browser.BrowserProxySettings;

/**
 * Told when the proxy configuration used for the network changes.
 */
public interface ProxyConfigurationChangeListener
{
	/** @param newSettings the new network settings, null for a direct connection */
	void proxyConfigurationChanged(BrowserProxySettings newSettings) throws InvalidProxyConfigurationException;
}
