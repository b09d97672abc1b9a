/*
 * Checked exception by which a change listener refuses new settings; ProxyConfigurationManager
 * catches it and treats the change as refused.
 */
package com.dalvinia.net.http.proxy;

/**
 * Thrown by a listener that cannot take a proxy configuration (e.g. one that routes through the
 * recorder itself).
 */
public class InvalidProxyConfigurationException extends Exception
{
	public InvalidProxyConfigurationException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
