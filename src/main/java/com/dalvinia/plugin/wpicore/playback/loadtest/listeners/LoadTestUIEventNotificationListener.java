/*
 * Receives one callback per load test phase, each passed the controller's test result at that
 * moment.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Told by {@link LoadTestUIEventNotificationListeners} as a load test starts, runs and stops.
 */
public interface LoadTestUIEventNotificationListener
{
    void testStarting(LoadtestResult result);

    void testStarted(LoadtestResult result);

    void testStopped(LoadtestResult result);
}
