/*
 * Licence exception for activation or deactivation failures, with an optional cause kept in the
 * chain.
 */
package com.dalvinia.privilege;

/**
 * The activation server did not activate or deactivate a licence.
 */
public class ActivationException extends LicenseException
{
    private static final long serialVersionUID = 1L;

    public ActivationException(String message)
    {
        super(message);
    }

    public ActivationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
