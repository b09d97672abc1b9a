/*
 * Holds the single registry of engine configurations: the local engine always comes first,
 * followed by the remote engines read from engines.txt in the preferences. Adding and removing
 * tell the listeners and queue a save. Saves and enable tasks share one daemon thread, so they run
 * one at a time in submission order. The constructor only records which engines were saved as
 * enabled, and enableSavedEngines must be called afterwards to start them. PlaybackManager works
 * out the usable engines from the configurations' monitors each time it is asked.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.util.ListenerManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The engine configurations the user has added, with their listeners. Enabling and disabling run
 * as engine tasks on one background thread; the remote engine list, with which are enabled, and
 * whether the local engine is enabled, are saved to a file.
 */
public class EngineConfigurationManager implements ListenerManager
{
    /**
     * Created when the class loads, which is also when the engine file is read.
     */
    public static final EngineConfigurationManager INSTANCE = new EngineConfigurationManager(
        new File(SystemProperties.getPreferencesFile("engines.txt")));

    EngineConfigurationManager(File store)
    {
        _store = store;
        // The local engine is always registered, whether or not the file lists it.
        _configs.add(LocalEngineConfiguration.INSTANCE);
        try
        {
            if (store.exists())
                for (String line : Files.readAllLines(store.toPath()))
                {
                    // Example: the line "enginehost:7080 enabled" splits into ["enginehost:7080",
                    // "enabled"]. The last colon is at index 10, which gives host "enginehost" and
                    // port 7080, and the engine is added and marked to be enabled.
                    String[] f = line.trim().split(" ");
                    int colon = f[0].lastIndexOf(':');
                    // A "local" line only matters when it is followed by "enabled", because the
                    // local engine is already registered. Lines with no colon past the first
                    // character, blank lines included, are skipped.
                    if (LOCAL.equals(f[0]) && f.length > 1 && ENABLED.equals(f[1]))
                        _saved_enabled.add(LocalEngineConfiguration.INSTANCE);
                    else if (colon > 0)
                    {
                        // A port that is not a number stops the reading at that line: the engines
                        // read so far stay, and the rest of the file is ignored.
                        RemoteEngineConfiguration config = new RemoteEngineConfiguration(new HostPort(f[0].substring(0, colon), Integer.parseInt(f[0].substring(colon + 1))));
                        _configs.add(config);
                        if (f.length > 1 && ENABLED.equals(f[1]))
                            _saved_enabled.add(config);
                    }
                }
        }
        catch (IOException | NumberFormatException e)
        {
            Debug.log.out("EngineConfigurationManager - engine list unreadable: " + store, e);
        }
    }

    /**
     * Enables, as engine tasks, the engines saved enabled; the listeners hear of each that can't
     * be enabled.
     */
    public void enableSavedEngines()
    {
        // Each engine gets its own task on the engine thread, so the engines are enabled one after
        // another in file order and this call returns at once.
        for (EngineConfiguration config : _saved_enabled)
        {
            ConfigurationEnableTask task = new ConfigurationEnableTask(config);
            task.setNotifyAutomaticEnableListenersOnFailure(true);
            submitEngineTask(task);
        }
        // Cleared so that a later call does not enable the same engines again.
        _saved_enabled.clear();
    }

    public EngineConfiguration[] getConfigurations()
    {
        // Returns a snapshot array; later changes do not show up in it.
        return _configs.toArray(new EngineConfiguration[0]);
    }

    /** The remote engine at the address, added when not known yet. */
    public synchronized RemoteEngineConfiguration getRemoteEngineConfiguration(HostPort address)
    {
        // Addresses are compared with HostPort.equals. The method is synchronized, so two callers
        // asking for the same new address get one configuration.
        for (EngineConfiguration config : _configs)
            if (config instanceof RemoteEngineConfiguration && ((RemoteEngineConfiguration)config).getAddress().equals(address))
                return (RemoteEngineConfiguration)config;
        RemoteEngineConfiguration config = new RemoteEngineConfiguration(address);
        addConfiguration(config);
        return config;
    }

    public void addConfiguration(EngineConfiguration config)
    {
        // Duplicates are judged by equals, and the listeners and a save follow only a real
        // addition.
        if (_configs.addIfAbsent(config))
        {
            fire(l -> l.engineConfigurationAdded(config));
            saveLater();
        }
    }

    /** Disables and forgets the engine. */
    public void removeConfiguration(EngineConfiguration config)
    {
        // A null or unknown configuration is ignored, so removing the same engine twice notifies
        // only once.
        if (config == null || !_configs.remove(config))
            return;
        // The engine is already out of the list here, so the save that its disable queues writes
        // the list without it. Listeners hear the activation change before the removal.
        config.disable();
        fire(l -> l.engineConfigurationRemoved(config));
        saveLater();
    }

    public int getNumberEnabledEngines()
    {
        // Counts the engines that have a monitor right now, so the number changes as engines are
        // enabled or disabled.
        return _playback.getEngineList().size();
    }

    /** The enabled engines. */
    public PlaybackManager getPlaybackManager()
    {
        return _playback;
    }

    public CloudEngineStateManager getCloudEngineManager()
    {
        return _cloud;
    }

    /** Runs the task (such as enabling an engine) on the engine thread. */
    public void submitEngineTask(Runnable task)
    {
        // submit keeps a task's exception in the returned Future, which is dropped here, so each
        // task must handle its own failures, as ConfigurationEnableTask does.
        _tasks.submit(task);
    }

    /** Saves the remote engine list, with which are enabled (and the local engine's state), on the engine thread. */
    public static void scheduleSave()
    {
        INSTANCE.saveLater();
    }

    private void saveLater()
    {
        // Saving on the engine thread keeps file writes in order with the enable and disable tasks
        // and keeps them off the caller's thread.
        submitEngineTask(this::save);
    }

    private void save()
    {
        List<String> lines = new ArrayList<String>();
        // The local line always comes first. Example output: "local enabled", then
        // "enginehost:7080" for a remote engine that is disabled.
        lines.add(LOCAL + (LocalEngineConfiguration.INSTANCE.isEnabled() ? " " + ENABLED : ""));
        for (EngineConfiguration config : _configs)
            if (config instanceof RemoteEngineConfiguration)
            {
                HostPort address = ((RemoteEngineConfiguration)config).getAddress();
                // The enabled flag is read when the save runs, not when it was queued.
                lines.add(address.getHostName() + ":" + address.getPort() + (config.isEnabled() ? " " + ENABLED : ""));
            }
        try
        {
            // Files.write replaces the whole file with these lines, and a failure is only logged.
            Files.write(_store.toPath(), lines);
        }
        catch (IOException e)
        {
            Debug.log.out("EngineConfigurationManager.save() - failed: " + _store, e);
        }
    }

    public void addListener(EngineActivationListener listener)
    {
        _listeners.add(listener);
    }

    public void removeListener(EngineActivationListener listener)
    {
        _listeners.remove(listener);
    }

    /** Adds a listener given as a plain object (e.g. an asynchronous proxy of one). */
    public void addTarget(Object target)
    {
        // The cast throws ClassCastException for any other kind of object, whereas removeTarget
        // ignores such objects.
        addListener((EngineActivationListener)target);
    }

    public void removeTarget(Object target)
    {
        if (target instanceof EngineActivationListener)
            removeListener((EngineActivationListener)target);
    }

    void fireActivationStateChanged(EngineConfiguration config)
    {
        fire(l -> l.engineActivationStateChanged(config));
        // Only remote and local engines are in the saved file, so other kinds of configuration do
        // not queue a save.
        if (config instanceof RemoteEngineConfiguration || config instanceof LocalEngineConfiguration)
            saveLater();
    }

    void fire(Consumer<EngineActivationListener> event)
    {
        // Iterating the copy-on-write list works on a snapshot, so a listener may add or remove
        // listeners while an event is being delivered. A listener that throws is logged, and the
        // others still hear the event.
        for (EngineActivationListener l : _listeners)
        {
            try
            {
                event.accept(l);
            }
            catch (RuntimeException e)
            {
                Debug.log.out("EngineConfigurationManager - listener failed", e);
            }
        }
    }

    /**
     * The engines a load test can use: those enabled now.
     */
    public class PlaybackManager
    {
        public List<EngineMonitor> getEngineList()
        {
            List<EngineMonitor> result = new ArrayList<EngineMonitor>();
            // The list is built fresh on each call from the configurations' monitors, in
            // registration order, starting with the local engine.
            for (EngineConfiguration config : _configs)
            {
                EngineMonitor monitor = config.getMonitor();
                if (monitor != null)
                    result.add(monitor);
            }
            return result;
        }

        /**
         * Takes the engine out of the running test and disables it; the listeners hear why. The
         * definition is the engine's metric set (its active one when null).
         */
        public void kill(EngineMonitor monitor, Exception reason, EngineMetricSetDefinition definition, String test_name, long time)
        {
            // The definition has to be read before disabling, because disable closes the monitor
            // and that clears its active definition.
            EngineMetricSetDefinition def = definition != null ? definition : monitor.getActiveEngineDefinitions();
            Debug.log.out("PlaybackManager.kill() - " + monitor.getConfiguration() + " removed from " + test_name + " at " + time + ": " + reason);
            EngineConfiguration config = monitor.getConfiguration();
            // Disabling fires the activation change before the forced-disable event.
            config.disable();
            fire(l -> l.engineForcablyDisabled(config, def, reason));
        }

        /** The running load test's engine commands, or null when no test runs. */
        public EngineTestManager getTestManager()
        {
            return _test_manager;
        }

        public void setTestManager(EngineTestManager manager)
        {
            _test_manager = manager;
        }

        /**
         * Volatile, so the thread running a test and the threads reading this field see the same
         * manager.
         */
        private volatile EngineTestManager _test_manager;
    }

    private static final String ENABLED = "enabled";
    /** The line of the local engine, "local" or "local enabled". */
    private static final String LOCAL = "local";
    private final File _store;
    /**
     * Filled only by the constructor and emptied by enableSavedEngines.
     */
    private final List<EngineConfiguration> _saved_enabled = new ArrayList<EngineConfiguration>();
    /**
     * Copy-on-write, so saves, engine lists and getConfigurations can iterate without a lock while
     * other threads add or remove configurations.
     */
    private final CopyOnWriteArrayList<EngineConfiguration> _configs = new CopyOnWriteArrayList<EngineConfiguration>();
    private final List<EngineActivationListener> _listeners = new CopyOnWriteArrayList<EngineActivationListener>();
    private final PlaybackManager _playback = new PlaybackManager();
    private final CloudEngineStateManager _cloud = new CloudEngineStateManager();
    /**
     * A single daemon thread, so tasks run strictly one at a time in submission order and do not
     * keep the JVM alive at exit.
     */
    private final ExecutorService _tasks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Engine tasks");
        t.setDaemon(true);
        return t;
    });
}
