/*
 * Only NO_PROXY changes routing; every other constant builds the running machine's default address
 * factory.
 */
package com.dalvinia.net.http.proxy;

/**
 * The predefined strategies. On the machine that runs the virtual users, each but NO_PROXY means
 * that machine's default configuration; a controller replaces USE_CONTROLLER_DEFAULT by its own
 * default before it hands a test to a remote engine.
 */
public enum ProxySelectionStrategies implements ProxySelectionStrategy
{
	/** The default configuration where the users run. */
	AUTO_SELECT,
	/** Each engine decides from its own settings. */
	DETERMINE_FROM_ENGINES,
	/** The controller's default configuration. */
	USE_CONTROLLER_DEFAULT,
	/** Always direct. */
	NO_PROXY;

	public iProxyAddressFactory createAddressFactory()
	{
		// An engine that receives USE_CONTROLLER_DEFAULT unreplaced therefore routes the same way
		// as AUTO_SELECT.
		return this == NO_PROXY ? new NoProxyCalculator() : ProxyAddressFactoryFactory.createDefault();
	}
}
