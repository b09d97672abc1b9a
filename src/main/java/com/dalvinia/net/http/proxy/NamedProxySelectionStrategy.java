/*
 * Refers to a proxy configuration by name alone and looks it up each time an address factory is
 * made, so edits to that configuration, or its deletion, apply on the next call.
 */
package com.dalvinia.net.http.proxy;

import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.Debug;

/**
 * Uses the proxy configuration of a given name.
 */
public class NamedProxySelectionStrategy implements ProxySelectionStrategy
{
	public NamedProxySelectionStrategy(String config_name)
	{
		_config_name = config_name;
	}

	public String getConfigName()
	{
		return _config_name;
	}

	/** Direct when no configuration of that name exists (any more). */
	public iProxyAddressFactory createAddressFactory()
	{
		BrowserProxySettings settings = ProxyConfigurationManager.getInstance().getConfiguration(_config_name);
		if (settings == null)
		{
			Debug.log.out("NamedProxySelectionStrategy - no proxy configuration named " + _config_name + ", connecting directly");
		}
		// A null lookup result reaches create, which returns a direct-connection factory.
		return ProxyAddressFactoryFactory.create(settings);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof NamedProxySelectionStrategy && _config_name.equals(((NamedProxySelectionStrategy)o)._config_name);
	}

	@Override
	public int hashCode()
	{
		return _config_name.hashCode();
	}

	@Override
	public String toString()
	{
		// The "named:" prefix is what DefaultProxyStrategyConfiguration.decode recognises to
		// rebuild this object; equality and hash depend on the name alone.
		return "named:" + _config_name;
	}

	private final String _config_name;

	private static final long serialVersionUID = 1L;
}
