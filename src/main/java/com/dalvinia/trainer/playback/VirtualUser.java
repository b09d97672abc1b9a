package com.dalvinia.trainer.playback;

import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.net.WebPage;

/**
 * The virtual user of an HTTP replay: its state, the page it is on, its think time, and the
 * listeners the replay engine's progress is reported to.
 */
public class VirtualUser implements IVirtualUser
{
    /** Progress within the current business component (testcase pass). */
    public static class BCState
    {
        /** The URLs of the current page completed so far. */
        public int getCompletedUrlCount()
        {
            return _completed_urls;
        }

        private int _completed_urls;
    }

    public VirtualUser(ITestcase testcase, UserState state)
    {
        _testcase = testcase;
        _state = state;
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
        return _page == null ? "" : String.valueOf(_page);
    }

    public boolean isThinking()
    {
        return _wakeup > System.currentTimeMillis();
    }

    public long getThinkWakeupTime()
    {
        return _wakeup;
    }

    /** An interactive replay plays its testcase once. */
    public boolean isLoopingUntilStopped()
    {
        return false;
    }

    public WebPage getCurrentTestcaseStep()
    {
        return _page;
    }

    public BCState getBCState()
    {
        return _bc;
    }

    /** The replay starts a pass of the testcase. */
    public void businessComponentStarted()
    {
        _bc = new BCState();
        for (VUEventListener l : _listeners)
            l.bcStarted();
    }

    /** The replay moves to a page; listeners get its zero-based index in the testcase. */
    public void pageStarted(WebPage page, int index)
    {
        _page = page;
        _bc._completed_urls = 0;
        for (VUEventListener l : _listeners)
            l.pageStarted(Integer.valueOf(index));
    }

    /** A transaction of the current page got its whole response. */
    public void transactionCompleted(HttpTransaction txn)
    {
        _bc._completed_urls++;
        for (VUEventListener l : _listeners)
            l.responseCompleted(txn, null);
    }

    /** The user thinks for the given time before the next page. */
    public void think(long millis)
    {
        _wakeup = System.currentTimeMillis() + millis;
        for (VUEventListener l : _listeners)
            l.thinking(millis > 0);
    }

    private final ITestcase _testcase;
    private final UserState _state;
    private final CopyOnWriteArrayList<VUEventListener> _listeners = new CopyOnWriteArrayList<VUEventListener>();
    private BCState _bc = new BCState();
    private WebPage _page;
    private long _wakeup;
}
