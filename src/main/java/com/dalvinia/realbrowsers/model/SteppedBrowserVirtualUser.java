/*
 * Replays a stepped testcase once in a real browser. run flattens the step tree into its
 * single-action leaves and plays them in order through play, which runs the action or a think,
 * answers an alert, then polls the completion condition. Each step's exception is caught and
 * recorded in the replay with the page source and a screenshot; it ends the loop only when the
 * step fails on locator errors. Other threads may stop the user, move the position with
 * setCurrentStep or find the replaying user in the static map, so the shared fields are volatile
 * and the map is synchronized.
 */
package com.dalvinia.realbrowsers.model;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;

/**
 * A virtual user that plays a stepped testcase in a real browser through a driver: each step's
 * action, its alert answer, then its completion condition; the outcome becomes the testcase's
 * last replay. A failed step ends the replay unless the step is told not to fail on it.
 */
public class SteppedBrowserVirtualUser implements IVirtualUser
{
    /** How long a step's completion condition is waited for. */
    static final long COMPLETION_TIMEOUT_MS = 30000;

    /**
     * The driver plays every action and supplies the page source and screenshots on failure;
     * browser_name labels each replay that run creates.
     */
    public SteppedBrowserVirtualUser(SteppedTestcase testcase, UserState state, BrowserDriver driver, String browser_name)
    {
        _testcase = testcase;
        _state = state;
        _driver = driver;
        _browser_name = browser_name;
    }

    /** The user replaying the testcase now; null when none is. */
    public static SteppedBrowserVirtualUser getReplaying(SteppedTestcase testcase)
    {
        // Synchronized because run adds and removes entries on the replaying thread while other
        // threads look users up.
        synchronized (REPLAYING)
        {
            return REPLAYING.get(testcase);
        }
    }

    /** Plays the steps; returns the replay, also set as the testcase's last. */
    public BrowserTestcaseReplay run()
    {
        // A new replay on each call, so a second run returns its own result.
        BrowserTestcaseReplay replay = new BrowserTestcaseReplay(_browser_name);
        synchronized (REPLAYING)
        {
            // Registered before listeners hear started, so a listener can already find this user
            // with getReplaying.
            REPLAYING.put(_testcase, this);
        }
        for (VUEventListener l : _listeners)
            l.started();
        try
        {
            // Only leaves holding a single action are played; container steps are only walked
            // through. Example: a group holding two clicks yields a list of two, in the order
            // getAllDescendants gives them.
            List<Step> steps = new ArrayList<Step>();
            for (Step step : Steps.getAllDescendants(_testcase.toStep()))
                if (step instanceof SingleActionStep)
                    steps.add(step);
            // _next is a field so that setCurrentStep on another thread can move the position;
            // _stopped is checked before each step, so stop ends the replay after the step in
            // progress.
            for (_next = 0; _next < steps.size() && !_stopped; )
            {
                // Set before beforeStep, so a replay paused there already reports the step it
                // waits on.
                SingleActionStep next = (SingleActionStep)steps.get(_next);
                _current = next;
                if (!beforeStep(next))
                    break;
                // the playback position may have been moved while waiting
                SingleActionStep step = (SingleActionStep)steps.get(_next++);
                BrowserStepError error = play(step, replay);
                afterStep(step, error);
                // A failed step lets the replay go on only when isFailOnLocatorError is false; its
                // error stays in the replay either way.
                if (error != null && step.isFailOnLocatorError())
                    break;
            }
        }
        finally
        {
            // Runs even when a hook or the flattening throws, so the testcase gets this replay as
            // its last, the map entry is removed and listeners hear stop.
            _current = null;
            _testcase.setLastReplay(replay);
            synchronized (REPLAYING)
            {
                REPLAYING.remove(_testcase);
            }
            for (VUEventListener l : _listeners)
                l.stop();
        }
        return replay;
    }

    /** Called before each step is played; false ends the replay. The replayer waits here while paused. */
    protected boolean beforeStep(SingleActionStep step)
    {
        return true;
    }

    /** Called after each step is played, with its error (null when it succeeded). */
    protected void afterStep(SingleActionStep step, BrowserStepError error)
    {
    }

    /** Plays the step; returns its error, null when it succeeded. */
    private BrowserStepError play(SingleActionStep step, BrowserTestcaseReplay replay)
    {
        // Set again because the step played may differ from the one beforeStep was given.
        _current = step;
        for (VUEventListener l : _listeners)
            l.pageStarted(step.toStepID());
        // The duration is read after the success screenshot, so the step time covers the action,
        // the alert answer, the completion wait and any screenshot taken.
        long start = System.currentTimeMillis();
        BrowserStepError error = null;
        try
        {
            // A think goes through the overridable think method, so the replayer can substitute
            // its own wait.
            if (step.getAction() instanceof ThinkAction)
                think((ThinkAction)step.getAction());
            else if (step.getAction() != null)
                step.getAction().play(_driver);
            if (step.getAlertHandler() != null)
                step.getAlertHandler().play(_driver);
            // Polled every 100 ms, and the timeout is measured from start, so the action's own
            // time counts. Example: an action taking 25 s leaves about 5 s for the condition.
            while (!step.getCompletionModel().isSatisfied(_driver))
            {
                if (System.currentTimeMillis() - start > COMPLETION_TIMEOUT_MS)
                    throw new IllegalStateException("step did not complete: " + step.getCompletionModel().getDescription());
                Thread.sleep(100);
            }
        }
        catch (Exception e)
        {
            // Any exception from the action, the alert or the wait becomes the step's error; the
            // page source and screenshot may be null when the driver throws getting them.
            error = new BrowserStepError(step.toStepID(), step.getDescription() + ": " + e.getMessage(), pageSource(), screenshot(), replay);
            replay.addError(error);
            for (VUEventListener l : _listeners)
                l.errorRecorded(error);
        }
        finally
        {
            // Clears the think clock however the step ended, so isThinking is false between steps.
            _wakeup = 0;
        }
        // A screenshot is kept only for a successful step with metrics enabled.
        byte[] png = error == null && step.isMetricsEnabled() ? screenshot() : null;
        replay.stepCompleted(step.toStepID(), System.currentTimeMillis() - start, png == null ? null : new ScreenShot(png));
        for (VUEventListener l : _listeners)
            l.pageEnded(step.toStepID(), error == null);
        return error;
    }

    /**
     * Plays a Think step. The replayer overrides this with its own think wait (its think time
     * generator, pause and stop), keeping the think clock with {@link #think(long)}.
     */
    protected void think(ThinkAction action) throws Exception
    {
        // The think clock is set before the action plays, so listeners hear thinking first.
        think(action.getDuration().toMilliSeconds());
        action.play(_driver);
    }

    /** Sets the think clock to end ms from now and tells the listeners whether the user thinks. */
    public void think(long ms)
    {
        // Example: ms 2000 at time T sets the wakeup to T+2000; ms 0 or less tells listeners the
        // user is not thinking.
        _wakeup = System.currentTimeMillis() + ms;
        for (VUEventListener l : _listeners)
            l.thinking(ms > 0);
    }

    /**
     * Null when the driver throws a RuntimeException, so collecting it cannot replace the step's
     * own error with another exception.
     */
    private String pageSource()
    {
        try
        {
            return _driver.getPageSource();
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * Null on a RuntimeException for the same reason as pageSource.
     */
    private byte[] screenshot()
    {
        try
        {
            return _driver.screenshot();
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /** Makes the replay go on from the step (it must be a step of one action of the testcase). */
    public void setCurrentStep(Step step)
    {
        // Flattened the same way as in run, so the index found here matches run's list while the
        // testcase is unchanged.
        List<Step> leaves = new ArrayList<Step>();
        for (Step s : Steps.getAllDescendants(_testcase.toStep()))
            if (s instanceof SingleActionStep)
                leaves.add(s);
        // An ID that matches nothing leaves the position unchanged; if IDs repeat, the last match
        // wins.
        for (int i = 0; i < leaves.size(); i++)
            if (leaves.get(i).toStepID().equals(step.toStepID()))
                _next = i;
    }

    public Step getCurrentStep()
    {
        return _current;
    }

    public void stop()
    {
        _stopped = true;
    }

    /** A stepped testcase is played once per run. */
    public boolean isLoopingUntilStopped()
    {
        return false;
    }

    public void addVUEventListener(VUEventListener listener)
    {
        _listeners.add(listener);
    }

    public void removeVUEventListener(VUEventListener listener)
    {
        _listeners.remove(listener);
    }

    public ITestcase getTestCase()
    {
        return _testcase;
    }

    public UserState getUserState()
    {
        return _state;
    }

    public String getCurrentStepDescription()
    {
        // Read once into a local because another thread can clear _current between the check and
        // the call.
        Step step = _current;
        return step == null ? "" : step.getDescription();
    }

    public boolean isThinking()
    {
        // True only while the wakeup time set by think(long) is still ahead; play resets it to 0
        // after each step.
        return _wakeup > System.currentTimeMillis();
    }

    public long getThinkWakeupTime()
    {
        return _wakeup;
    }

    /**
     * Keyed by identity, so only the same testcase object finds its user; access is guarded by
     * synchronizing on the map.
     */
    private static final Map<SteppedTestcase, SteppedBrowserVirtualUser> REPLAYING = new IdentityHashMap<SteppedTestcase, SteppedBrowserVirtualUser>();

    private final SteppedTestcase _testcase;
    private final UserState _state;
    private final BrowserDriver _driver;
    private final String _browser_name;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while run iterates
     * over them.
     */
    private final CopyOnWriteArrayList<VUEventListener> _listeners = new CopyOnWriteArrayList<VUEventListener>();
    private volatile Step _current;
    private volatile int _next;
    private volatile boolean _stopped;
    private volatile long _wakeup;
}
