/*
 * One shared instance passes each reported conflict description to every listener registered so
 * far, in registration order.
 */
package com.dalvinia.privilege;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands demo conflicts (another installation using the same demo) to its listeners.
 */
public class DemoConflictMonitor
{
    private static final DemoConflictMonitor INSTANCE = new DemoConflictMonitor();
    /**
     * Copy-on-write, so adding a listener while a conflict is being reported does not disturb the
     * loop.
     */
    private final List<DemoConflictListener> _listeners = new CopyOnWriteArrayList<>();

    public static DemoConflictMonitor getInstance()
    {
        return INSTANCE;
    }

    public void addDemoConflictListener(DemoConflictListener listener)
    {
        _listeners.add(listener);
    }

    public void conflictDetected(String description)
    {
        for (DemoConflictListener listener : _listeners)
            listener.demoConflictDetected(description);
    }
}
