/*
 * Checked exception whose message carries the serial that had no installed licence;
 * createActivationBundle throws it.
 */
package com.dalvinia.privilege;

/**
 * No privilege set is installed under a serial.
 */
public class IdentifierLookupException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IdentifierLookupException(String serial)
    {
        super("No license with serial " + serial);
    }
}
