/*
 * One shared instance derives the mode from the number of valid load-tester licences and pushes it
 * to its listeners on request.
 */
package com.dalvinia.privilege;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The edition the program runs as: the demo, or the load tester when a load-tester licence is in
 * force.
 */
public class ApplicationMode
{
    public enum Mode
    {
        DEMO, LOADTESTER
    }

    private static final ApplicationMode INSTANCE = new ApplicationMode();
    /**
     * Copy-on-write, so listeners may be added from another thread or during a notification
     * without breaking the loop.
     */
    private final List<ApplicationModeListener> _listeners = new CopyOnWriteArrayList<>();

    public static ApplicationMode getInstance()
    {
        return INSTANCE;
    }

    /** @return LOADTESTER when a load-tester licence is in force, else DEMO. */
    public Mode getBestLicensedMode()
    {
        // Any positive count, for example one valid licence, gives LOADTESTER; zero gives DEMO.
        return PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses() > 0 ? Mode.LOADTESTER : Mode.DEMO;
    }

    public void addListener(ApplicationModeListener listener)
    {
        _listeners.add(listener);
    }

    /** Tells the listeners the mode the licences now give. */
    public void notifyNewMode()
    {
        Mode mode = getBestLicensedMode();
        // Every listener is told the mode, even when it equals the one sent last time.
        for (ApplicationModeListener listener : _listeners)
            listener.modeChanged(mode);
    }
}
