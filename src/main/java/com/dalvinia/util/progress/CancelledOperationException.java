package com.dalvinia.util.progress;

/**
 * Thrown when an operation stops because it was cancelled.
 */
public class CancelledOperationException extends Exception
{
    public CancelledOperationException(String message)
    {
        super(message);
    }
}
