/*
 * Records one error with a short and an optional long description, a time in milliseconds and an
 * optional cause. Subclasses use the protected no-argument constructor and the protected fields,
 * and can override isWarningOnly. The class is Serializable, so the cause is serialized along with
 * the error.
 */
package com.webperfcenter.util;

import java.io.Serializable;

/**
 * An error recorded while recording, replaying or load testing. The time is milliseconds, either
 * an absolute time or one relative to the start of the test (see the users).
 */
public class Error implements Serializable
{
    /**
     * Leaves every field at its default, so a subclass using it must fill the fields itself.
     */
    protected Error()
    {
    }

    public Error(String description, String long_description, long time, Throwable exception)
    {
        _description = description;
        _long_description = long_description;
        _time = time;
        _exception = exception;
    }

    public String getDescription()
    {
        return _description;
    }

    /**
     * @return the detailed description, or the description when there is none.
     */
    public String getLongDescription()
    {
        return _long_description != null ? _long_description : _description;
    }

    public long getTime()
    {
        return _time;
    }

    /**
     * @return the exception behind the error, or null.
     */
    public Throwable getException()
    {
        return _exception;
    }

    /**
     * @return true when this only warns and did not fail what it happened in.
     */
    public boolean isWarningOnly()
    {
        // Always false here, so a plain Error always counts as a failure.
        return false;
    }

    @Override
    public String toString()
    {
        // Uses the runtime class's simple name, so a subclass shows its own name, for example
        // "Error: timeout (at 1200 ms)".
        return getClass().getSimpleName() + ": " + getDescription() + " (at " + _time + " ms)";
    }

    protected String _description;
    protected String _long_description;
    protected long _time;
    protected Throwable _exception;
    private static final long serialVersionUID = 1L;
}
