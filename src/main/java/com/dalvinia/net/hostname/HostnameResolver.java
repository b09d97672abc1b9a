/*
 * Lets callers plug in how a host name becomes its addresses; a failed lookup is reported as
 * UnknownHostException.
 */
package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves host names to addresses.
 */
public interface HostnameResolver
{
	InetAddress[] getAddresses(String hostname) throws UnknownHostException;
}
