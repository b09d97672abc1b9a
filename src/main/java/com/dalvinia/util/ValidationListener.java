package com.dalvinia.util;

/**
 * Told whether the input of a form or panel is currently valid.
 */
public interface ValidationListener
{
    void validationFailed(Object source, String message);

    void validationSucceeded();
}
