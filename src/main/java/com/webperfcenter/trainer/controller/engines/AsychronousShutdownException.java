/*
 * An unchecked exception that carries only a message, so callers need not declare it; its
 * serialVersionUID is fixed at 1.
 */
package com.webperfcenter.trainer.controller.engines;

/**
 * The engine is still shutting down in the background when its configuration is removed.
 */
public class AsychronousShutdownException extends RuntimeException
{
    public AsychronousShutdownException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
