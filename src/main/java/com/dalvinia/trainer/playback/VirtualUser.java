package com.dalvinia.trainer.playback;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.ExtractionError;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.ValidationError;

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

    /**
     * Plays one recorded transaction as this user: builds its request from the transaction's
     * datasource with this user's state, sends it through the context, runs the transaction's
     * extractors and validators and judges the response. Returns the played transaction, with its
     * request and, where one came, its response; a failure is its getError(), a PlaybackError
     * carrying the transaction, request and response. start_time is the start of the result the
     * error's time is relative to.
     */
    public HttpTransaction play(HttpTransaction recorded, NetworkContext context, long start_time)
    {
        HttpTransaction txn = new HttpTransaction();
        txn.setTransactionId(recorded.getTransactionId());
        txn.setSecure(recorded.isSecure());
        txn.setTitle(recorded.getTitle());
        long now = System.currentTimeMillis() - start_time;
        PlaybackError error = null;
        try
        {
            txn.setRequest(buildRequest(recorded, _state));
            HttpResponse response = context.transact(txn);
            for (HttpExtractor extractor : recorded.getExtractors().getActors())
            {
                try
                {
                    extractor.extract(response, _state);
                }
                catch (Exception e)
                {
                    error = new ExtractionError("Extraction failed: " + e.getMessage(), e.toString(), now,
                        recorded.getTransactionId(), txn.getRequest(), response, Collections.singletonList(txn));
                }
            }
            int status = response.getStatusLine().getStatusCode();
            String failure = status >= 400 ? "Status code " + status : null;
            for (HttpValidator validator : recorded.getValidators().getActors())
                if (failure == null)
                    failure = validator.validate(txn);
            if (failure != null)
                error = new ValidationError(failure, failure + ": " + txn.getRequest().getFullURL(txn.isSecure()), now,
                    recorded.getTransactionId(), txn.getRequest(), response, Collections.singletonList(txn));
        }
        catch (Exception e)
        {
            error = new PlaybackError(e.toString(), e.toString(), now, recorded.getTransactionId(),
                txn.getRequest(), txn.getResponse(), Collections.singletonList(txn), false);
        }
        if (error != null)
            txn.setError(error);
        return txn;
    }

    private static HttpRequest buildRequest(HttpTransaction recorded, UserState state) throws Exception
    {
        if (recorded.getRequestDataSource() == null)
            return recorded.getRequest();
        ByteBuffer value = recorded.getRequestDataSource().getValue(state);
        byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return HttpMessageParser.parseRequest(new ByteArrayInputStream(bytes));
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
