/*
 * Wraps a strategy picked on the controller and forwards routing to it, so an engine routes
 * exactly as the wrapped strategy would on that engine; equality, hashing and text all follow the
 * wrapped strategy.
 */
package com.dalvinia.net.http.proxy;

/**
 * A strategy chosen on the controller that remote engines follow as the controller resolves it.
 */
public class UseControllerDefinedProxyStrategy implements ProxySelectionStrategy
{
	public UseControllerDefinedProxyStrategy(ProxySelectionStrategy controller_strategy)
	{
		// The wrapped strategy must be non-null, because every other method dereferences it.
		_controller_strategy = controller_strategy;
	}

	public ProxySelectionStrategy getControllerStrategy()
	{
		return _controller_strategy;
	}

	public iProxyAddressFactory createAddressFactory()
	{
		return _controller_strategy.createAddressFactory();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UseControllerDefinedProxyStrategy
				&& _controller_strategy.equals(((UseControllerDefinedProxyStrategy)o)._controller_strategy);
	}

	@Override
	public int hashCode()
	{
		// Equal wrappers get equal hashes, since equals compares only the wrapped strategy.
		return 31 * _controller_strategy.hashCode();
	}

	@Override
	public String toString()
	{
		return "controller:" + _controller_strategy;
	}

	private final ProxySelectionStrategy _controller_strategy;

	private static final long serialVersionUID = 1L;
}
