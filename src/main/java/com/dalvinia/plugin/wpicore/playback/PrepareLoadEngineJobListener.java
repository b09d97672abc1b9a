/*
 * Callbacks for two preparation phases, launching cloud engines on accounts and connecting to
 * engines, each told its count and whether retry is possible.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/**
 * Follows the phases of a {@link PrepareLoadEnginesJob}; each phase may return a listener for
 * the progress of its steps, or null.
 */
public interface PrepareLoadEngineJobListener
{
    ConcurrentStepProgressListener beginCloudLaunch(String message, int n_accounts, boolean canretry);

    ConcurrentStepProgressListener beginEngineConnections(String message, int n_engines, boolean canretry);
}
