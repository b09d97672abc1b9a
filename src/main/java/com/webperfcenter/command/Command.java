/*
 * A single-method action whose execute may throw any exception to report failure.
 */
package com.webperfcenter.command;

/**
 * A change to the model that is carried out as one step.
 */
public interface Command
{
    void execute() throws Exception;
}
