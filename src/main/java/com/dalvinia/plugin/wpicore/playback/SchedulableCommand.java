/*
 * Contract for commands that the scheduling dialog can run at a later time.
 */
package com.dalvinia.plugin.wpicore.playback;

/**
 * A command the user may run now or have run later by a {@link ScheduledCommandDialog}.
 */
public interface SchedulableCommand
{
    /** Runs the command; unattended when started by the schedule (no questions asked). */
    void run(boolean unattended);

    /**
     * Shown in the scheduling message, and used to name the timer thread and the log entry.
     */
    String getName();
}
