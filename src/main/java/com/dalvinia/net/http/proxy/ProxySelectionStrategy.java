package com.dalvinia.net.http.proxy;

import java.io.Serializable;

/**
 * How a replay or load test picks the proxy its virtual users connect through.
 */
public interface ProxySelectionStrategy extends Serializable
{
	/** The routing this strategy gives on the machine it runs on. */
	iProxyAddressFactory createAddressFactory();
}
