/*
 * Holds the usage state for the whole process: one eagerly created instance owns the session log,
 * a static flag gates output, and the installation id lives in user preferences. Code records
 * through getSessionLog; shutdown and the upload task read the flag when they run, not when they
 * are created.
 */
package com.dalvinia.util.usage;

import java.util.UUID;
import java.util.prefs.Preferences;

import com.webperfcenter.util.Debug;

/**
 * Keeps the usage log of this session and the installation id. Logging is off unless enabled;
 * while off, nothing leaves the session log. It also stands in for the usage-log server (an
 * outside host): no such server is configured, so an upload only writes to the debug log.
 */
public class UsageLoggingManager
{
    public static UsageLoggingManager getInstance()
    {
        return INSTANCE;
    }

    public static void setLoggingEnabled(boolean enabled)
    {
        // Static and volatile, so the switch applies to the single instance and every thread sees
        // it.
        _enabled = enabled;
    }

    /** Ends the session: with logging on, its log is written to the debug log. */
    public static void shutdown()
    {
        if (_enabled)
            Debug.log.out("UsageLoggingManager - session usage: " + INSTANCE._session_log);
    }

    /** The task that would send finished sessions' logs; with logging off it does nothing. */
    public static Runnable createUploadTask()
    {
        return new Runnable()
        {
            public void run()
            {
                // The flag is read when the task runs, so logging enabled after the task was
                // created still takes effect.
                if (_enabled)
                    Debug.log.out("UsageLoggingManager - no usage log server configured, nothing sent");
            }
        };
    }

    public SessionLog getSessionLog()
    {
        return _session_log;
    }

    /** The id of this installation, made once and kept in the user's preferences. */
    public synchronized String getIID()
    {
        // The node belongs to the user and is keyed by this class's package, so the id outlives
        // the process.
        Preferences prefs = Preferences.userNodeForPackage(UsageLoggingManager.class);
        String iid = prefs.get(IID_KEY, null);
        // Only the first call finds no id; synchronization stops two threads calling on this
        // instance from making two ids.
        if (iid == null)
        {
            iid = UUID.randomUUID().toString();
            prefs.put(IID_KEY, iid);
        }
        return iid;
    }

    private static final String IID_KEY = "iid";
    private static final UsageLoggingManager INSTANCE = new UsageLoggingManager();
    private static volatile boolean _enabled;
    private final SessionLog _session_log = new SessionLog();
}
