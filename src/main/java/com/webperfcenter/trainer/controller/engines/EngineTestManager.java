/*
 * Contract for the running load test's per-engine fan-out. Each engine is wrapped in an
 * EngineCallResult and handed to the action, and the results whose calls failed go to the optional
 * failure action. Four engines at once is the default limit offered to callers.
 */
package com.webperfcenter.trainer.controller.engines;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Runs an action on each engine of the running load test.
 */
public interface EngineTestManager
{
    int DEFAULT_PARALLELISM = 4;

    /** Calls the action for every engine, at most the given number at once; the engines whose call failed are given to the failure action when there is one. */
    void doToEachEngine(PerEngineAction action, PerEngineAction failure_action, int parallelism);

    /** What is done with one engine. */
    interface PerEngineAction
    {
        void call(EngineCallResult result) throws RemoteException, NotBoundException;
    }

    /** One engine visited, with the failure of its call if any. */
    class EngineCallResult
    {
        public EngineCallResult(EngineMonitor monitor)
        {
            _engine_monitor = monitor;
        }

        public final EngineMonitor _engine_monitor;
        /**
         * Public and mutable; null means no failure was recorded.
         */
        public Exception _failure;
    }
}
