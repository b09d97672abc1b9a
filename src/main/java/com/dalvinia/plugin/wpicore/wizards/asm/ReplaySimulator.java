/*
 * Drives the shared Replayer through one fast replay of a test case and returns the replay it
 * produced. Setup happens while holding the replayer's monitor, so no other caller using the same
 * lock can configure it between the stopped check and play. The wait happens outside the lock, so
 * the monitor is not held for the whole replay.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.repository.WptRepository;

/**
 * Runs one fast replay (no think times) of a test case with the shared Replayer and waits for it;
 * the replay is kept with the test case.
 */
class ReplaySimulator
{
    private final WptRepository _repository;
    private final HTTPTestCase _testcase;

    ReplaySimulator(WptRepository repo, HTTPTestCase testcase)
    {
        _repository = repo;
        _testcase = testcase;
    }

    /**
     * Blocks until the replay ends.
     *
     * @throws IllegalStateException when another replay is running
     */
    HTTPTestCaseReplay runReplay()
    {
        Replayer replayer = Replayer.getInstance();
        synchronized (replayer)
        {
            if (!replayer.isStopped())
                throw new IllegalStateException("A replay is already running");
            replayer.setTestcase(_repository, _testcase);
            replayer.setFastMode(true);
            try
            {
                replayer.play();
            }
            catch (java.io.IOException e)
            {
                // An IOException from play is rethrown unchecked, and its cause is kept.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        try
        {
            replayer.waitForStop();
        }
        catch (InterruptedException e)
        {
            Debug.log.out("ReplaySimulator - interrupted, stopping the replay", e);
            // On interruption the replay is asked to stop and the thread's interrupt flag is
            // restored, but the method still returns whatever replay the Replayer holds.
            replayer.requestStop();
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Fast mode is reset even after an interruption, so later users of the shared Replayer
            // do not inherit it.
            replayer.setFastMode(false);
        }
        return replayer.getReplay();
    }
}
