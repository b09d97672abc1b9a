/*
 * Signals cancellation as an unchecked exception that carries only a message; checkForCancellation
 * throws it to stop the work.
 */
package com.dalvinia.util.progress;

/**
 * Thrown when an operation stops because it was cancelled. Unchecked, so it passes through the
 * pools and callbacks that run the steps without each declaring it.
 */
public class CancelledOperationException extends RuntimeException
{
    public CancelledOperationException(String message)
    {
        super(message);
    }
}
