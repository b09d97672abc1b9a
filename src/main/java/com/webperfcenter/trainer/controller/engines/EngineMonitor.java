/*
 * An enabled configuration creates one of these for its engine. The constructor pings once, sets
 * the version and schedules a repeating ping every five seconds on one shared daemon thread; close
 * cancels that schedule. A remote engine is pinged over the network, while the local engine has no
 * remote connection and always answers at once. When an engine stops answering or starts answering
 * again, an activation-state change is fired. The load test stores the engine's metric set and its
 * reported status here, and other threads read them through volatile fields.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.util.Version;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * Watches one enabled engine: its connection, its version, the time of its last ping and the
 * metric set of the running load test it reports into.
 */
public class EngineMonitor
{
    EngineMonitor(EngineConfiguration config, iPlaybackEngine engine, RemoteEngineConnection remote)
    {
        _config = config;
        _engine = engine;
        _remote = remote;
        // With no remote connection this is the local engine, which runs this process's engine
        // version; otherwise the version is the text the engine answered to VERSION when it
        // connected.
        _version = remote == null ? SystemProperties.getInstance().getEngineVersion() : new Version(remote.getVersion());
        // The first ping runs on the calling thread, so a remote engine's first round trip is
        // known before the monitor is returned.
        ping();
        // A fixed delay counts from the end of the previous ping, so a slow engine never causes
        // pings to pile up.
        _pinger = PINGER.scheduleWithFixedDelay(this::pingAgain, PING_PERIOD_S, PING_PERIOD_S, TimeUnit.SECONDS);
    }

    /** Checks the engine is one that takes commands. */
    public static void validateForCommand(iPlaybackEngine engine) throws IOException
    {
        if (engine == null)
            throw new IOException("No engine is selected");
        // Only remote engines are checked, by a round trip that throws when the engine refuses it
        // or cannot be reached; any other engine passes.
        if (engine instanceof RemoteEngineConnection)
            ((RemoteEngineConnection)engine).call("PING");
    }

    public EngineConfiguration getConfiguration()
    {
        return _config;
    }

    public iPlaybackEngine getEngine()
    {
        return _engine;
    }

    /** The connection to a remote engine, or null for the local one. */
    public RemoteEngineConnection getRemoteConnection()
    {
        return _remote;
    }

    public Version getVersion()
    {
        return _version;
    }

    /** The last round trip in nanoseconds; negative when the engine stopped answering. */
    public long getPingNanos()
    {
        return _ping_nanos;
    }

    /** Pings the engine now. */
    public void ping()
    {
        long start = System.nanoTime();
        try
        {
            // For the local engine no call is made, so the measured time is near zero and never
            // negative.
            if (_remote != null)
                _remote.call("PING");
            _ping_nanos = System.nanoTime() - start;
        }
        catch (IOException e)
        {
            _ping_nanos = -1;
        }
    }

    /** Pings the engine again; the views hear when it stops answering or answers again. */
    private void pingAgain()
    {
        // The state is remembered before pinging so that a change either way is detected. Example:
        // the last ping gave -1 and this one takes 2 ms, so answered was false and is now true,
        // and the listeners are told.
        boolean answered = _ping_nanos >= 0;
        ping();
        if ((_ping_nanos >= 0) != answered)
            EngineConfigurationManager.INSTANCE.fireActivationStateChanged(_config);
    }

    /** The engine's metric set in the running load test, or null. */
    public EngineMetricSetDefinition getActiveEngineDefinitions()
    {
        return _definition;
    }

    public void setActiveEngineDefinitions(EngineMetricSetDefinition definition)
    {
        _definition = definition;
    }

    /** What a remote engine last reported of itself: its status, processor and memory use (null where it told none). */
    public void setReportedStatus(String status, Double cpu_percent, Double vm_memory_percent)
    {
        // A new array is stored with one volatile write each time, so a reader never sees a mix of
        // two reports.
        _reported = new Object[] { status, cpu_percent, vm_memory_percent };
    }

    /** The status, processor and memory use the engine last reported, each null where it gave none. */
    public Object[] getReportedStatus()
    {
        return _reported;
    }

    void close()
    {
        // Cleared so that a closed monitor reports no active test definition.
        _definition = null;
        // Passing false lets a ping that is already under way finish, and no further pings start.
        _pinger.cancel(false);
    }

    /** Seconds between two pings of an enabled engine. */
    private static final long PING_PERIOD_S = 5;
    /**
     * One thread is shared by all monitors, so a slow ping delays the pings of the other engines.
     */
    private static final ScheduledExecutorService PINGER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Engine pings");
        t.setDaemon(true);
        return t;
    });
    private final EngineConfiguration _config;
    private final iPlaybackEngine _engine;
    private final RemoteEngineConnection _remote;
    private final Version _version;
    private final ScheduledFuture<?> _pinger;
    private volatile long _ping_nanos;
    private volatile EngineMetricSetDefinition _definition;
    /**
     * Three slots, for status, processor and memory, all null until the first report arrives.
     */
    private volatile Object[] _reported = new Object[3];
}
