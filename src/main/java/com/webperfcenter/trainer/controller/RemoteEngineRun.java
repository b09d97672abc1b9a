package com.webperfcenter.trainer.controller;

import java.io.IOException;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.trainer.controller.engines.EngineConnectivity;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;

/**
 * The users of a load test on a remote engine: the engine is told (RUN users duration_ms urls) to
 * run its users against the testcase's URLs for the test's duration and answers the counts it ran.
 * The user count is fixed by the first distribution.
 */
class RemoteEngineRun extends EngineRun
{
    RemoteEngineRun(EngineMonitor monitor, LoadProfile profile, LoadStatistics stats, long duration_ms)
    {
        super(monitor);
        _stats = stats;
        _duration_ms = duration_ms;
        StringBuilder urls = new StringBuilder();
        for (LoadProfileEntry entry : profile.getEntries())
            if (entry.getITestcase() instanceof HTTPTestCase)
                for (HttpTransaction txn : ((HTTPTestCase)entry.getITestcase()).getTransactions())
                    urls.append(' ').append(txn.getRequest().getFullURL(txn.isSecure()));
        _urls = urls.toString();
    }

    @Override
    synchronized void setUsers(int users)
    {
        if (_thread != null || users <= 0)
            return;
        _users = users;
        _thread = new Thread(this::run, "Remote engine " + _monitor.getConfiguration().getEngineName());
        _thread.setDaemon(true);
        _thread.start();
    }

    @Override
    synchronized int getUsers()
    {
        return _users;
    }

    @Override
    synchronized boolean isComplete()
    {
        return _thread != null && !_thread.isAlive();
    }

    private void run()
    {
        try
        {
            String[] done = _monitor.getRemoteConnection().call("RUN " + _users + " " + _duration_ms + _urls).split(" ");
            _stats.add(Long.parseLong(done[1]), Long.parseLong(done[2]), Long.parseLong(done[3]));
        }
        catch (IOException | RuntimeException e)
        {
            Debug.log.out("RemoteEngineRun - engine failed: " + _monitor.getConfiguration().getEngineName(), e);
            _stats.engineFailed(_monitor.getConfiguration().getEngineName() + ": " + e.getMessage());
        }
        synchronized (this)
        {
            _users = 0;
        }
    }

    @Override
    void stop(boolean now)
    {
        Thread thread;
        synchronized (this)
        {
            thread = _thread;
        }
        if (thread == null || !thread.isAlive())
            return;
        try
        {
            _monitor.getRemoteConnection().call("STOP");
        }
        catch (IOException e)
        {
            _stats.engineFailed(EngineConnectivity.INTERMITTENT + ": " + e.getMessage());
        }
    }

    @Override
    void waitForStop() throws InterruptedException
    {
        Thread thread;
        synchronized (this)
        {
            thread = _thread;
        }
        if (thread != null)
            thread.join();
    }

    private final LoadStatistics _stats;
    private final long _duration_ms;
    private final String _urls;
    private int _users;
    private Thread _thread;
}
