/*
 * A single shared recorder turns browser events into steps of one testcase at a time.
 * startRecording resets the recording, health and last-event time and switches on the flag;
 * eventRecorded then keeps each event and appends a single-action step at the end of the testcase
 * through moveSteps, which also tells the testcase's listeners. setRecording notifies recorder
 * listeners on each real change, and the connection monitor reports only the time of the last
 * event.
 */
package com.dalvinia.realbrowsers.recording;

import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.BrowserRecording;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.recorder.RecordingHealth;
import com.webperfcenter.trainer.recorder.iConnectionMonitor;
import com.webperfcenter.trainer.recorder.iRecorder;

/**
 * Records a stepped testcase from what the user does in a real browser: each event the browser
 * reports is kept in the testcase's recording and appended as a step.
 */
public class RealBrowserRecorder implements iRecorder
{
    public static RealBrowserRecorder getInstance()
    {
        return INSTANCE;
    }

    public void addListener(RealBrowserRecorderListener listener)
    {
        _listeners.add(listener);
    }

    public void removeListener(RealBrowserRecorderListener listener)
    {
        _listeners.remove(listener);
    }

    /** Starts recording into the testcase (added to the repository) from the browser. */
    public synchronized void startRecording(SteppedTestcase testcase, Repository repository, Browser browser)
    {
        // Both this and eventRecorded are synchronized, so an event cannot land in a testcase
        // while the recorder is being pointed at another.
        _testcase = testcase;
        _repository = repository;
        _browser = browser;
        testcase.setRecording(new BrowserRecording());
        _health = new RecordingHealth();
        _last_event = 0;
        // Added only once, so restarting on a testcase already in the repository does not list it
        // twice.
        if (!repository.getBrowserTestcaseList().contains(testcase))
            repository.addBrowserTestcase(testcase);
        // Listeners hear started only if recording was off before.
        setRecording(true);
    }

    /** Keeps the event and appends a step of its action. */
    public synchronized void eventRecorded(RecordedBrowserEvent event, BrowserAction action)
    {
        // Events arriving while recording is off are dropped without touching the testcase.
        if (!_recording)
            return;
        _testcase.getRecording().add(event);
        _last_event = System.currentTimeMillis();
        _health.getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);
        SingleActionStep step = new SingleActionStep(action);
        step.setRecordedEventId(event.id);
        step.touch();
        // A null target means the end of the testcase; the new step was never in the testcase, so
        // it is inserted, with new ids if its own are taken.
        _testcase.moveSteps(java.util.Collections.singletonList(step), null, SteppedTestcase.INTO);
    }

    public boolean getRecording()
    {
        return _recording;
    }

    public void setRecording(boolean recording)
    {
        // Unchanged values return early, so listeners get started and stopped only on a real
        // change.
        if (recording == _recording)
            return;
        _recording = recording;
        for (RealBrowserRecorderListener l : _listeners)
        {
            if (recording)
                l.started();
            else
                l.stopped();
        }
    }

    public RecordingHealth getRecordingHealthInfo()
    {
        return _health;
    }

    /** The browser reports whole events, so the recorder is never sending, receiving or stalled. */
    public iConnectionMonitor getMonitor()
    {
        return _monitor;
    }

    public SteppedTestcase getTestcase()
    {
        return _testcase;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    public Browser getBrowser()
    {
        return _browser;
    }

    private static final RealBrowserRecorder INSTANCE = new RealBrowserRecorder();

    private final CopyOnWriteArrayList<RealBrowserRecorderListener> _listeners = new CopyOnWriteArrayList<RealBrowserRecorderListener>();
    /**
     * Volatile because setRecording, getRecording and the monitor read or write these fields
     * without the lock.
     */
    private volatile boolean _recording;
    private volatile RecordingHealth _health = new RecordingHealth();
    private volatile long _last_event;
    private final iConnectionMonitor _monitor = new iConnectionMonitor()
    {
        public long lastActivity()
        {
            // Zero until the first event of the current recording.
            return _last_event;
        }

        public boolean isActive()
        {
            return false;
        }

        public boolean isStalled()
        {
            return false;
        }

        public boolean isIdle()
        {
            return true;
        }

        public boolean isSending()
        {
            return false;
        }

        public boolean isReceiving()
        {
            return false;
        }

        public Object waitingOn()
        {
            return "";
        }
    };
    private SteppedTestcase _testcase;
    private Repository _repository;
    private Browser _browser;
}
