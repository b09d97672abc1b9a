/*
 * A static hook: the UI installs a ControllerLoggable with setLogger. log always writes the
 * failure to the debug log, then wraps it in a DetailedError that carries a message for the user
 * and the exception text.
 */
package com.webperfcenter.trainer.controller;

import com.dalvinia.util.DetailedError;
import com.dalvinia.util.ExceptionUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * Where the load test controller reports errors the user should see.
 */
public class ControllerLogging
{
    /** Shows controller errors. */
    public interface ControllerLoggable
    {
        void log(DetailedError error);
    }

    public static void setLogger(ControllerLoggable logger)
    {
        _logger = logger;
    }

    /** Logs the failure and shows it through the logger, when one is set. */
    public static void log(Throwable t)
    {
        Debug.log.out("ControllerLogging - " + t, t);
        // The logger is read once into a local, so a concurrent setLogger(null) between the check
        // and the call cannot cause a NullPointerException.
        ControllerLoggable logger = _logger;
        if (logger != null)
            logger.log(new DetailedError(TextFactory.getText("ControllerLogging.title"), ExceptionUtils.getMessageForUser(t),
                null, t.toString(), null));
    }

    private static volatile ControllerLoggable _logger;
}
