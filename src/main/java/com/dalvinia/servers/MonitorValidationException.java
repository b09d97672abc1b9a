/*
 * Checked exception from connect or enable when nothing answers or the first counter read fails.
 */
package com.dalvinia.servers;

/**
 * The server answered but cannot be monitored as configured.
 */
public class MonitorValidationException extends Exception
{
    public MonitorValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
