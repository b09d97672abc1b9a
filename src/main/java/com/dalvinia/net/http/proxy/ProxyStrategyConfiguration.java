/*
 * Holds one selected proxy strategy, which callers read, replace or return to the default.
 */
package com.dalvinia.net.http.proxy;

/**
 * A stored choice of {@link ProxySelectionStrategy}.
 */
public interface ProxyStrategyConfiguration
{
	ProxySelectionStrategy getStrategy();

	void setStrategy(ProxySelectionStrategy strategy);

	/** Back to the strategy used when the user chose none. */
	void resetDefault();
}
