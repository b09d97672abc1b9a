/*
 * A checked exception carrying the underlying cause and a readable message, which enable stores as
 * the engine's status.
 */
package com.webperfcenter.trainer.controller.engines;

/**
 * An engine could not be reached or is not a usable load engine.
 */
public class EngineValidationException extends Exception
{
    public EngineValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
