/*
 * Works out when the demo ends, as a millisecond timestamp, and caches one instance.
 * waitForInstance asks the registered providers from the highest priority down and keeps the first
 * non-null answer. An answer from a priority above zero has its end time stored so FROM_FILE can
 * return it later. FROM_DEFAULT counts DEFAULT_DEMO_PERIOD from a start time written on first use.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.usage.UsageLoggingManager;
import com.webperfcenter.util.Debug;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * How much demo time is left. It comes from the provider of highest priority that answers: the
 * portal, its last answer kept in the user's preferences node, or the default demo period counted
 * from the first start on this machine.
 */
public class DemoStatus
{
    /** Length of the demo counted from the first start. */
    public static final long DEFAULT_DEMO_PERIOD = TimeUnit.DAYS.toMillis(14);
    /** Demo time under which the demo is about to run out. */
    public static final long ABOUT_TO_RUN_OUT = TimeUnit.DAYS.toMillis(3);

    private static final String STATUS_KEY = "demo.status";
    private static final String START_KEY = "demo.start";
    /**
     * The TreeMap keeps priorities sorted and holds one provider per priority; a new provider
     * replaces the old one.
     */
    private static final Map<Integer, Callable<DemoStatus>> PROVIDERS = new TreeMap<>();
    private static DemoStatus _instance;

    /**
     * End of the demo in milliseconds since the epoch; zero until set.
     */
    private long _termination;

    /**
     * The demo status kept from the last answer of the portal, in the user's preferences node beside
     * the demo start (not in the settings folder), or null if the portal never answered.
     */
    public static final Callable<DemoStatus> FROM_FILE = () ->
    {
        // Checked as a string first, because getLong alone would give the default 0 for a missing
        // key and look like an expired demo.
        if (node().get(STATUS_KEY, null) == null)
            return null;
        DemoStatus status = new DemoStatus();
        status._termination = node().getLong(STATUS_KEY, 0);
        return status;
    };

    /**
     * The default demo period from the first start on this machine, kept in the user's preferences
     * node beside the installation id, so another settings folder does not restart it.
     */
    public static final Callable<DemoStatus> FROM_DEFAULT = () ->
    {
        Preferences node = node();
        // Written only once, so later starts keep counting from the first; for example, a first
        // start at T gives an end of T plus 1,209,600,000 ms (14 days).
        if (node.get(START_KEY, null) == null)
        {
            node.putLong(START_KEY, System.currentTimeMillis());
            // flush can throw BackingStoreException; waitForInstance catches it and moves on to
            // the next provider.
            node.flush();
        }
        DemoStatus status = new DemoStatus();
        status._termination = node.getLong(START_KEY, 0) + DEFAULT_DEMO_PERIOD;
        return status;
    };

    private static Preferences node()
    {
        return Preferences.userNodeForPackage(UsageLoggingManager.class);
    }

    /** Sets the provider of a priority (higher is asked first); the status is worked out again. */
    public static synchronized void setDemoStatusProvider(int priority, Callable<DemoStatus> provider)
    {
        PROVIDERS.put(priority, provider);
        // Clearing the cache makes the next waitForInstance ask the providers again.
        _instance = null;
    }

    /** @return the demo status, asking the providers (highest priority first) the first time. */
    public static synchronized DemoStatus waitForInstance()
    {
        if (_instance == null)
        {
            for (Map.Entry<Integer, Callable<DemoStatus>> entry : ((TreeMap<Integer, Callable<DemoStatus>>) PROVIDERS).descendingMap().entrySet())
            {
                try
                {
                    _instance = entry.getValue().call();
                    if (_instance == null)
                        continue;
                    // Only answers from a priority above zero are stored; for example, an answer
                    // at priority 10 is saved for FROM_FILE, while one at priority 0 is not.
                    if (entry.getKey() > 0)
                    {
                        node().putLong(STATUS_KEY, _instance._termination);
                        node().flush();
                    }
                    break;
                }
                catch (Exception e)
                {
                    // A failing provider is skipped, and the next lower priority is asked.
                    Debug.log.out("DemoStatus - provider " + entry.getKey() + " gave no status: " + e);
                }
            }
            // With a termination of 0, hasAnyAmountOfDemoTimeRemaining is false and
            // isDemoTimeAboutToRunOut is true.
            if (_instance == null)
                _instance = new DemoStatus(); // no provider answered: no demo time
        }
        return _instance;
    }

    /** Sets the demo time left from now. */
    public void setTimeLeft(long milliseconds)
    {
        _termination = System.currentTimeMillis() + milliseconds;
    }

    public long getTerminationTimestamp()
    {
        return _termination;
    }

    public java.util.Date getTerminationDate()
    {
        return new java.util.Date(_termination);
    }

    public boolean hasAnyAmountOfDemoTimeRemaining()
    {
        return _termination > System.currentTimeMillis();
    }

    public boolean isDemoTimeAboutToRunOut()
    {
        // Also true once the demo has ended, since the difference is then negative; for example, 2
        // days left is 172,800,000 ms, below 259,200,000, so the result is true.
        return _termination - System.currentTimeMillis() < ABOUT_TO_RUN_OUT;
    }
}
