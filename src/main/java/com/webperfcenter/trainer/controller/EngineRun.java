/*
 * Base of the local and remote per-engine runs that the controller drives: it sets the users on
 * each pass and checks completion, then stops the engine and waits for it; the monitor is the
 * engine the run works on.
 */
package com.webperfcenter.trainer.controller;

import com.webperfcenter.trainer.controller.engines.EngineMonitor;

/**
 * The part of a running load test on one engine.
 */
abstract class EngineRun
{
    EngineRun(EngineMonitor monitor)
    {
        _monitor = monitor;
    }

    /** Changes the number of users the engine runs. */
    abstract void setUsers(int users);

    abstract int getUsers();

    /** Whether every user has run its testcase the most times allowed. */
    abstract boolean isComplete();

    /** Asks the users to stop: at once, or after their current testcase. */
    abstract void stop(boolean now);

    /**
     * Blocks until the engine's users have stopped; the controller calls it on every engine only
     * after calling stop on all of them.
     */
    abstract void waitForStop() throws InterruptedException;

    final EngineMonitor _monitor;
}
