package com.dalvinia.util;

import java.io.Serializable;

import com.webperfcenter.util.Error;

/**
 * An error recorded when the program itself failed (a defect), rather than the tested site or the
 * test setup; the exception behind it is kept.
 */
public class SoftwareError extends Error implements Serializable
{
    private static final long serialVersionUID = 1L;

    public SoftwareError(String description, long time, Throwable exception)
    {
        super(description, null, time, exception);
    }
}
