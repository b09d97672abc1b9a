/*
 * Extends IOException, so code that already handles read failures of a log also catches a log in
 * the wrong format.
 */
package com.dalvinia.agent.server;

import java.io.IOException;

/**
 * An agent log file that is not in the agent log format.
 */
public class LogFileFormatException extends IOException
{
    public LogFileFormatException(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
