/*
 * Checked exception for certificate failures that carries a message and the underlying cause,
 * which may be null.
 */
package com.webperfcenter.net.ssl;

/**
 * A certificate file could not be read or opened with its password.
 */
public class CertificateLoadException extends Exception
{
	public CertificateLoadException(String message, Throwable cause)
	{
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
