package com.dalvinia.realbrowsers.recording;

import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.BrowserRecording;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;

/**
 * Records a stepped testcase from what the user does in a real browser: each event the browser
 * reports is kept in the testcase's recording and appended as a step.
 */
public class RealBrowserRecorder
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
        _testcase = testcase;
        _repository = repository;
        _browser = browser;
        testcase.setRecording(new BrowserRecording());
        if (!repository.getBrowserTestcaseList().contains(testcase))
            repository.addBrowserTestcase(testcase);
        setRecording(true);
    }

    /** Keeps the event and appends a step of its action. */
    public synchronized void eventRecorded(RecordedBrowserEvent event, BrowserAction action)
    {
        if (!_recording)
            return;
        _testcase.getRecording().add(event);
        SingleActionStep step = new SingleActionStep(action);
        step.setRecordedEventId(event.id);
        step.touch();
        _testcase.moveSteps(java.util.Collections.singletonList(step), null, SteppedTestcase.INTO);
    }

    public boolean getRecording()
    {
        return _recording;
    }

    public void setRecording(boolean recording)
    {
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
    private volatile boolean _recording;
    private SteppedTestcase _testcase;
    private Repository _repository;
    private Browser _browser;
}
