/*
 * Fixed licence version number returned by get, the same for every caller.
 */
package com.dalvinia.privilege;

/**
 * The licence version this release of the software accepts.
 */
public class CurrentLicenseVersion
{
    /** Licences are versioned by major release. */
    private static final int VERSION = 6;

    public static int get()
    {
        return VERSION;
    }
}
