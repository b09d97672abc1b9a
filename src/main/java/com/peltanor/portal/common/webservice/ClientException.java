/*
 * Unchecked, so portal calls can fail without declaring it; its only constructor takes a message
 * and the underlying cause.
 */
package com.peltanor.portal.common.webservice;

/**
 * The portal web service could not be reached or answered with an error.
 */
public class ClientException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
