/*
 * Supplies resolvers backed by InetAddress.getAllByName, the platform's own lookup; INSTANCE is a
 * shared factory.
 */
package com.dalvinia.net.hostname;

import java.net.InetAddress;

/**
 * Makes resolvers that use this machine's name service.
 */
public class LocalHostnameResolverFactory
{
	public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory();

	public HostnameResolver createResolver()
	{
		return InetAddress::getAllByName;
	}
}
