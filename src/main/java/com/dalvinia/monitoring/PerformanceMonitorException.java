/*
 * Checked failure of a counter read, carrying the underlying cause, which may be null.
 */
package com.dalvinia.monitoring;

/**
 * A performance counter could not be read.
 */
public class PerformanceMonitorException extends Exception
{
    public PerformanceMonitorException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
