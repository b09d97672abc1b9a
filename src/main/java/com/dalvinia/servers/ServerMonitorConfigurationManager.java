/*
 * Keeps the monitored server configurations and their listeners, and persists them to a text file
 * of one line per server. A trailing "enabled" marks a server to turn on later. The constructor
 * reads the file, and enableSavedConfigurations() enables the marked servers once, on a daemon
 * thread. Adding, removing or a state change each notifies listeners and then rewrites the whole
 * file from the current list. Lines that could not be parsed are appended back unchanged, so a
 * save never drops them.
 */
package com.dalvinia.servers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.util.ListenerManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The servers the user monitors, with their listeners; the list, with which are enabled, is saved
 * to a file.
 */
public class ServerMonitorConfigurationManager implements ListenerManager
{
    /**
     * Built at class initialisation, so the file is read the first time INSTANCE is touched.
     */
    public static final ServerMonitorConfigurationManager INSTANCE = new ServerMonitorConfigurationManager(
        new File(SystemProperties.getPreferencesFile("servers.txt")));

    ServerMonitorConfigurationManager(File store)
    {
        _store = store;
        try
        {
            if (store.exists())
                for (String line : Files.readAllLines(store.toPath()))
                {
                    ServerMonitorConfiguration config;
                    try
                    {
                        // Fields are split on single spaces and the first field picks the kind of
                        // server.
                        config = parse(line.trim().split(" "));
                    }
                    catch (IOException | RuntimeException e)
                    {
                        Debug.log.out("ServerMonitorConfigurationManager - server line unreadable: " + line, e);
                        // A bad line is kept verbatim so that saveConfiguration() can write it
                        // back.
                        _unreadable.add(line);
                        continue;
                    }
                    _configs.add(config);
                    // For example, "agent h 4000 socks p 1080 enabled" is read as a SOCKS-proxied
                    // agent that is to be enabled.
                    if (line.trim().endsWith(" " + ENABLED))
                        _saved_enabled.add(config);
                }
        }
        catch (IOException | RuntimeException e)
        {
            // A failure reading the file keeps the configurations parsed before it.
            Debug.log.out("ServerMonitorConfigurationManager - server list unreadable: " + store, e);
        }
    }

    private static ServerMonitorConfiguration parse(String[] f) throws IOException
    {
        switch (f[0])
        {
        case "local":
            return new LocalServerMonitorConfiguration();
        case "http":
            return new HttpServerMonitorConfiguration(new HttpUrl(f[1]));
        case "windows":
            return new WindowsServerMonitorConfiguration(InetAddress.getByName(f[1]));
        default:
            // Any first word other than local, http or windows is read as an agent. Seven fields
            // with "socks" fourth, as in the example above, give a proxy at field 4 and port at
            // field 5; "agent h 4000" has three fields and connects directly.
            if (f.length > 5 && f[3].equals("socks"))
                return new RemoteAgentServerMonitorConfiguration(f[1], Integer.parseInt(f[2]),
                    new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(f[4], Integer.parseInt(f[5]))));
            // Fewer than three fields or a port that is not a number throws a RuntimeException,
            // and the constructor then keeps the line as unreadable.
            return new RemoteAgentServerMonitorConfiguration(new InetSocketAddress(f[1], Integer.parseInt(f[2])), Proxy.NO_PROXY);
        }
    }

    /**
     * Enables, in the background, the monitors saved enabled; the handler hears of each that can't
     * be enabled.
     */
    public void enableSavedConfigurations(BiConsumer<ServerMonitorConfiguration, Exception> failed)
    {
        // The list is copied and then cleared, so a second call finds nothing left to enable.
        List<ServerMonitorConfiguration> saved = new ArrayList<ServerMonitorConfiguration>(_saved_enabled);
        _saved_enabled.clear();
        Thread thread = new Thread(() -> {
            for (ServerMonitorConfiguration config : saved)
            {
                try
                {
                    config.enable();
                }
                catch (MonitorValidationException e)
                {
                    Debug.log.out("ServerMonitorConfigurationManager - " + config + " not enabled", e);
                    // saved disabled, as an engine that can't be enabled
                    saveConfiguration();
                    failed.accept(config, e);
                }
            }
        }, "Server monitor enabler");
        thread.setDaemon(true);
        thread.start();
    }

    public List<ServerMonitorConfiguration> getConfigurations()
    {
        // A copy, so callers cannot change the managed list.
        return new ArrayList<ServerMonitorConfiguration>(_configs);
    }

    public int getNumberEnabledConfigurations()
    {
        int count = 0;
        for (ServerMonitorConfiguration config : _configs)
            if (config.isEnabled())
                count++;
        return count;
    }

    public void addConfiguration(ServerMonitorConfiguration config)
    {
        // Duplicates are decided by equals; a duplicate is ignored without notifying listeners or
        // saving.
        if (!_configs.addIfAbsent(config))
            return;
        for (ServerMonitorConfigurationListener l : _listeners)
            l.configurationAdded(config);
        saveConfiguration();
    }

    public void removeConfiguration(ServerMonitorConfiguration config)
    {
        if (!_configs.remove(config))
            return;
        // The monitor is disabled before listeners hear of the removal.
        config.disable();
        for (ServerMonitorConfigurationListener l : _listeners)
            l.configurationRemoved(config);
        saveConfiguration();
    }

    public ServerMonitorManager getMonitorManager()
    {
        return _monitors;
    }

    /** A view wants live values; counted until released. */
    public synchronized void requestBackgroundOperation(Object requester)
    {
        _background.add(requester);
    }

    public synchronized void releaseBackgroundOperation(Object requester)
    {
        // ArrayList.remove drops one occurrence, so a requester added twice stays counted until it
        // releases twice.
        _background.remove(requester);
    }

    public void saveConfiguration()
    {
        List<String> lines = new ArrayList<String>();
        for (ServerMonitorConfiguration config : _configs)
            lines.add(config.toStoredLine() + (config.isEnabled() ? " " + ENABLED : ""));
        // Unreadable lines always come after the parsed ones, so a rewrite can move them down the
        // file.
        lines.addAll(_unreadable);
        try
        {
            Files.write(_store.toPath(), lines);
        }
        catch (IOException e)
        {
            Debug.log.out("ServerMonitorConfigurationManager.saveConfiguration() - failed: " + _store, e);
        }
    }

    public void addListener(ServerMonitorConfigurationListener listener)
    {
        _listeners.add(listener);
    }

    public void removeListener(ServerMonitorConfigurationListener listener)
    {
        _listeners.remove(listener);
    }

    /** Adds a listener given as a plain object (e.g. an asynchronous proxy of one). */
    public void addTarget(Object target)
    {
        // A target that is not a listener throws ClassCastException here, whereas removeTarget()
        // ignores one.
        addListener((ServerMonitorConfigurationListener)target);
    }

    public void removeTarget(Object target)
    {
        if (target instanceof ServerMonitorConfigurationListener)
            removeListener((ServerMonitorConfigurationListener)target);
    }

    /**
     * Called by the agent configuration's upgrade hook after the agent's version changes.
     */
    void monitorStateChanged(ServerMonitorConfiguration config)
    {
        for (ServerMonitorConfigurationListener l : _listeners)
            l.configurationStateChanged(config);
        saveConfiguration();
    }

    private static final String ENABLED = "enabled";
    private final File _store;
    /** Saved lines that could not be read (e.g. a host not resolved at start), written back unchanged. */
    private final List<String> _unreadable = new ArrayList<String>();
    /**
     * Filled only by the constructor and emptied by enableSavedConfigurations().
     */
    private final List<ServerMonitorConfiguration> _saved_enabled = new ArrayList<ServerMonitorConfiguration>();
    /**
     * A copy-on-write list lets the save loop and listener loops iterate a snapshot while other
     * threads add or remove configurations.
     */
    private final CopyOnWriteArrayList<ServerMonitorConfiguration> _configs = new CopyOnWriteArrayList<ServerMonitorConfiguration>();
    private final List<ServerMonitorConfigurationListener> _listeners = new CopyOnWriteArrayList<ServerMonitorConfigurationListener>();
    private final ServerMonitorManager _monitors = new ServerMonitorManager(this);
    private final List<Object> _background = new ArrayList<Object>();
}
