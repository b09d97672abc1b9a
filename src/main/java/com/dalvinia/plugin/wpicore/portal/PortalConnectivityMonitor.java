/*
 * Holds one process-wide, three-state flag in a static volatile field. Code that tries the servers
 * writes it, and any thread can read it.
 */
package com.dalvinia.plugin.wpicore.portal;

/**
 * Remembers whether the last attempt to reach the portal or licence server got an answer.
 */
public class PortalConnectivityMonitor
{
    private static volatile Boolean _last_state;

    /** @return TRUE when the last attempt was answered, FALSE when it found no server, null before any. */
    public static Boolean getLastConnectivityState()
    {
        return _last_state;
    }

    public static void setLastConnectivityState(boolean connected)
    {
        // The boolean is boxed on assignment, so after the first call the state is never null
        // again.
        _last_state = connected;
    }
}
