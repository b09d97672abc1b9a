/*
 * Relays the load test controller's process events to the UI listeners as starting, started and
 * stopped calls. initializeDefaultListeners registers one shared instance with the controller and
 * adds the server agent failure listener to it. update remembers the last event type, so repeated
 * reports of one phase reach the listeners only once. A stop counts only when a STOPPING event
 * reports 100 percent finished.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the load test controller's process events into starting, started and stopped
 * notifications for the UI's load test listeners.
 */
public class LoadTestUIEventNotificationListeners implements iProcessListener
{
    /** Registers the application's listeners and starts following the controller. */
    public static void initializeDefaultListeners()
    {
        INSTANCE._listeners.add(ServerAgentFailureListener.createSingletonListener());
        LoadtestController.getInstance().addListener(INSTANCE);
    }

    public void update(ProcessEvent event)
    {
        int type = event.getType();
        // For example, the event sequence STARTING, STARTING, RUNNING, STOPPING at 40 percent,
        // STOPPING at 100 percent produces exactly one starting, one started and one stopped call.
        // The 40 percent event passes the guard but matches no branch, so nothing is told.
        boolean stopped = type == ProcessEvent.STOPPING && event.getPercentFinished() == 100;
        // Each phase is told once, when the controller first reports it.
        if (type == _last_type && !stopped)
            return;
        // After a stop the remembered type goes back to -1, so every phase of the next test is
        // reported again.
        _last_type = stopped ? -1 : type;
        LoadtestResult result = LoadtestController.getInstance().getTestResult();
        for (LoadTestUIEventNotificationListener listener : _listeners)
        {
            if (type == ProcessEvent.STARTING)
                listener.testStarting(result);
            else if (type == ProcessEvent.RUNNING)
                listener.testStarted(result);
            else if (stopped)
                listener.testStopped(result);
        }
    }

    private static final LoadTestUIEventNotificationListeners INSTANCE = new LoadTestUIEventNotificationListeners();
    /**
     * A copy-on-write list lets update iterate over the listeners while another thread adds one.
     */
    private final List<LoadTestUIEventNotificationListener> _listeners = new CopyOnWriteArrayList<LoadTestUIEventNotificationListener>();
    /**
     * Volatile because events can arrive on threads other than the one that last wrote it; -1
     * means no phase has been seen yet.
     */
    private volatile int _last_type = -1;
}
