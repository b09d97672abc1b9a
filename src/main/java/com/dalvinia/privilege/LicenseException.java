/*
 * Checked error for licence failures; the two-argument form keeps the underlying I/O, parse or
 * server error as its cause.
 */
package com.dalvinia.privilege;

/**
 * A licence could not be read, installed, activated or deactivated.
 */
public class LicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LicenseException(String message)
    {
        super(message);
    }

    public LicenseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
