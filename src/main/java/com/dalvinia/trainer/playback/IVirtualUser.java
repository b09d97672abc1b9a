/*
 * Read-only view of a replaying virtual user that the views poll for its testcase, state, current
 * step and think timing. It also lets listeners register for and unregister from its replay
 * events.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

/**
 * A virtual user replaying a testcase, as the views follow it.
 */
public interface IVirtualUser
{
    void addVUEventListener(VUEventListener listener);

    void removeVUEventListener(VUEventListener listener);

    ITestcase getTestCase();

    /** Its datasets, user variables and cookies. */
    UserState getUserState();

    String getCurrentStepDescription();

    boolean isThinking();

    /** When the current think time ends (ms since 1970). */
    long getThinkWakeupTime();

    /** It repeats its testcase until stopped (so stopping it asks first). */
    boolean isLoopingUntilStopped();
}
