/*
 * Drives one HTTP virtual user through a replay and tells its listeners what happens. The replay
 * engine calls started, paused, stopped, businessComponentStarted, pageStarted, think and
 * transactionCompleted as it goes. Each of these first updates the shared state (current page,
 * per-page URL count, think timing) and then forwards to every listener. play does the real work
 * per recorded transaction: it rebuilds the request from the user's state, sends it, feeds cookies
 * and extracted values back into that state, and judges the response. Think time is kept as an
 * absolute wake-up time, turned into a remaining duration while paused and back into a wake-up
 * time on resume.
 */
package com.dalvinia.trainer.playback;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.webperfcenter.net.Cookie;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.ExtractionError;
import com.webperfcenter.trainer.model.HTTPTestCase;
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

        /**
         * Reset to 0 by pageStarted and incremented by transactionCompleted, so it counts per page
         * even though it lives in the pass state.
         */
        private int _completed_urls;
    }

    public VirtualUser(ITestcase testcase, UserState state)
    {
        _testcase = testcase;
        // Keeps the given state object itself, so cookies and variables that play writes are
        // shared with whoever passed it in.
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
        // Empty before the first page; afterwards the page's string form.
        return _page == null ? "" : String.valueOf(_page);
    }

    /** Thinking, also while a pause holds the think time. */
    public boolean isThinking()
    {
        // A held think time counts as thinking even though the stored wake-up time may have passed
        // during the pause.
        return _held_think > 0 || _wakeup > System.currentTimeMillis();
    }

    /** When the think time ends; while a pause holds it, what is left of it from now. */
    public long getThinkWakeupTime()
    {
        // While paused, the end moves with the clock, so a display shows a constant remaining
        // time; e.g. 3000 ms held reads as now + 3000 at every call.
        return _held_think > 0 ? System.currentTimeMillis() + _held_think : _wakeup;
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

    /** The replay starts, or resumes after a pause (and what is left of a held think time runs on). */
    public void started()
    {
        // Re-anchors a held remainder at the moment of resuming, e.g. 3000 ms held becomes a
        // wake-up at now + 3000. The hold is then cleared so that isThinking falls back to the
        // wake-up time.
        if (_held_think > 0)
            _wakeup = System.currentTimeMillis() + _held_think;
        _held_think = 0;
        for (VUEventListener l : _listeners)
            l.started();
    }

    /** The replay pauses; a think time is held. */
    public void paused()
    {
        // Clamped at 0 when the think time had already run out, so resuming after a finished think
        // time doesn't start a new one; e.g. a wake-up at 10000 paused at 7000 holds 3000.
        _held_think = Math.max(0, _wakeup - System.currentTimeMillis());
        for (VUEventListener l : _listeners)
            l.paused();
    }

    /** The replay ended. */
    public void stopped()
    {
        for (VUEventListener l : _listeners)
            l.stop();
    }

    /** The user starts a pass of the testcase: the rows of testcase (and shorter) lifespan go. */
    public void businessComponentStarted()
    {
        // A fresh BCState resets the per-pass progress; testcase-lifespan rows are released only
        // when the state has a parameter provider.
        _bc = new BCState();
        if (_state.getParameterProvider() != null)
            _state.getParameterProvider().releaseRows(com.webperfcenter.param.DataSet.LIFESPAN_TESTCASE);
        for (VUEventListener l : _listeners)
            l.bcStarted();
    }

    /**
     * The user moves to a page; listeners get its zero-based index in the testcase. The rows of
     * page (and shorter) lifespan go.
     */
    public void pageStarted(WebPage page, int index)
    {
        _page = page;
        if (_state.getParameterProvider() != null)
            _state.getParameterProvider().releaseRows(com.webperfcenter.param.DataSet.LIFESPAN_WEB_PAGE);
        // _bc is never null, because the field starts with a BCState, so the reset needs no check.
        _bc._completed_urls = 0;
        // Listeners get the index, boxed as an Integer, in the page argument rather than the
        // WebPage.
        for (VUEventListener l : _listeners)
            l.pageStarted(Integer.valueOf(index));
    }

    /** A transaction of the current page got its whole response. */
    public void transactionCompleted(HttpTransaction txn)
    {
        // Counts toward the current page only; the response is reported with no connection.
        _bc._completed_urls++;
        for (VUEventListener l : _listeners)
            l.responseCompleted(txn, null);
    }

    /**
     * Plays one recorded transaction as this user: builds its request from the transaction's
     * datasource with this user's state (its cookies, dataset rows, user variables; a request
     * built with changed values carries its real Content-Length), sends it through the context,
     * runs the transaction's extractors, processors and validators, and judges the response as
     * the testcase's validation says (a status is a failure only where the validation says so).
     * Returns the played transaction, always with its request and, where one came, its response;
     * a failure is its getError(), a PlaybackError carrying the transaction, request and response.
     * start_time is the start of the result the error's time is relative to.
     */
    public HttpTransaction play(HttpTransaction recorded, NetworkContext context, long start_time)
    {
        // A new transaction is built rather than changing the recorded one. Only the id, security
        // flag, title and goals are copied; request and response come from this replay.
        HttpTransaction txn = new HttpTransaction();
        txn.setTransactionId(recorded.getTransactionId());
        txn.setSecure(recorded.isSecure());
        txn.setTitle(recorded.getTitle());
        txn.setDurationGoal(recorded.getDurationGoal());
        txn.setFailureRateGoal(recorded.getFailureRateGoal());
        // Error times are relative to start_time; e.g. start_time 1000 and a clock of 4500 give
        // 3500.
        long now = System.currentTimeMillis() - start_time;
        PlaybackError error = null;
        // Stored on the shared state before the first processor runs, so anything that reads the
        // state during this transaction finds this context.
        _state.setNetworkContext(context);
        try
        {
            // Before-request processors run ahead of building the request, so state they change
            // can feed into the built request.
            process(recorded, txn, TransactionProcessor.BEFORE_REQUEST);
            txn.setRequest(buildRequest(recorded, _state));
            // Cookies are merged after the request is built, so the user's jar overrides recorded
            // cookie values of the same name.
            sendCookies(txn.getRequest());
            // Speculative authentication and proxy identities are only requested for an
            // HTTPTestCase that enables them; the identity passed may be null.
            HttpResponse response = context.transact(txn, identity(), _testcase instanceof HTTPTestCase
                && ((HTTPTestCase)_testcase).useSpeculativeAuthentication(), _testcase instanceof HTTPTestCase
                && ((HTTPTestCase)_testcase).useIdentitiesForProxies());
            // the user's cookie jar keeps the cookies the response sets
            for (Cookie cookie : Cookie.parseSetCookieHeaders(response.getHeaders()))
                _state.setCookieValue(new String(cookie.getName(), StandardCharsets.ISO_8859_1),
                    cookie.getValue() == null ? null : new String(cookie.getValue(), StandardCharsets.ISO_8859_1));
            // the extractors embedded in the cookie processors' sources run with the transaction's own
            List<HttpExtractor> extractors = recorded.getExtractors().getActors();
            for (TransactionProcessor processor : recorded.getProcessors().getActors())
                if (processor instanceof CookieProcessor)
                    EmbeddedExtractorDataSource.findExtractors(((CookieProcessor)processor).getDataSource(), extractors);
            for (HttpExtractor extractor : extractors)
            {
                try
                {
                    // A failing extractor doesn't stop the others. Each failure replaces the
                    // previous error, so only the last one is kept, and a later validation failure
                    // replaces it too.
                    extractor.extract(response, _state);
                }
                catch (Exception e)
                {
                    error = new ExtractionError("Extraction failed: " + e.getMessage(), e.toString(), now,
                        recorded.getTransactionId(), txn.getRequest(), response, Collections.singletonList(txn));
                }
            }
            // After-response processors run even when an extractor failed.
            process(recorded, txn, TransactionProcessor.AFTER_RESPONSE);
            // A status is judged by the transaction's status validator where it has one; without
            // one, a status from 400 on fails unless it was recorded so.
            int status = response.getStatusLine().getStatusCode();
            boolean status_validated = false;
            for (HttpValidator validator : recorded.getValidators().getActors())
                status_validated |= validator instanceof FreeformStatusValidator;
            HttpResponse recorded_response = recorded.getResponse();
            // A status equal to the recorded one is accepted; e.g. 404 recorded and 404 replayed
            // passes, while 200 recorded and 404 replayed fails.
            boolean as_recorded = recorded_response != null && recorded_response.getStatusLine().getStatusCode() == status;
            String failure = status >= 400 && !status_validated && !as_recorded ? "Status code " + status : null;
            // Validators run in order until one reports a failure; after a status failure none of
            // them runs.
            for (HttpValidator validator : recorded.getValidators().getActors())
                if (failure == null)
                    failure = validator.validate(txn);
            // Only the first failure text is used, with the full URL appended for the detail
            // message.
            if (failure != null)
                error = new ValidationError(failure, failure + ": " + txn.getRequest().getFullURL(txn.isSecure()), now,
                    recorded.getTransactionId(), txn.getRequest(), response, Collections.singletonList(txn));
        }
        catch (Exception e)
        {
            // A failed transaction holds what a played one does: a request (the recorded one
            // where none could be built), a response (status 0, a network error, where none came)
            // and metrics.
            if (txn.getRequest() == null)
                txn.setRequest(recorded.getRequest());
            // The error is built before a placeholder response is filled in, so it carries the
            // real response, or null where none came.
            error = new PlaybackError(e.toString(), e.toString(), now, recorded.getTransactionId(),
                txn.getRequest(), txn.getResponse(), Collections.singletonList(txn), false);
            if (txn.getResponse() == null)
                txn.setResponse(new HttpResponse(new StatusLine(HttpVersion.V11, 0, e.toString()), new HeaderSet(), new MessageBody(new byte[0])));
            if (txn.getMetrics() == null)
                txn.setMetrics(new HttpTransactionMetrics());
        }
        // A successful play leaves the transaction's error unset.
        if (error != null)
            txn.setError(error);
        return txn;
    }

    /** Runs the recorded transaction's processors of that priority class on the played one. */
    private void process(HttpTransaction recorded, HttpTransaction txn, int priority_class)
    {
        // Processors run in the order the recorded list gives them; those of other priority
        // classes are skipped.
        for (TransactionProcessor processor : recorded.getProcessors().getActors())
            if (processor.getPriorityClass() == priority_class)
                processor.process(txn, _state);
    }

    /** The testcase's identity with this user's values (its dataset row), or null when it has none. */
    private FixedIdentity identity()
    {
        // getIdentity is asked with null, and testcases that aren't HTTPTestCase have no identity.
        Identity identity = _testcase instanceof HTTPTestCase ? ((HTTPTestCase)_testcase).getIdentity(null) : null;
        if (identity == null)
            return null;
        // Each part is resolved on every call from the user's state, so dataset-driven credentials
        // follow the current row.
        return new FixedIdentity(value(identity.getUsernameSource()), value(identity.getPasswordSource()),
            value(identity.getDomainSource()), value(identity.getWorkstationSource()));
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private String value(DataSource source)
    {
        // A null source gives a null part; otherwise the buffer's remaining bytes are decoded as
        // UTF-8.
        if (source == null)
            return null;
        ByteBuffer value = source.getValue(_state);
        byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Puts this user's cookies into the request's Cookie header, in place of recorded ones of their names. */
    private void sendCookies(HttpRequest request)
    {
        Map<String, String> cookies = _state.getCookies();
        // Without any user cookies, the header is left exactly as recorded.
        if (cookies.isEmpty())
            return;
        StringBuilder value = new StringBuilder();
        String recorded = request.getHeaders().getHeaderValueByID(HeaderID.COOKIE);
        // Each recorded pair is kept unless the user holds a cookie of that name; e.g. recorded
        // "a=1; b=2" with user cookie b=9 becomes "a=1; b=9".
        for (String pair : recorded == null ? new String[0] : recorded.split(";"))
            if (pair.trim().length() > 0 && !cookies.containsKey(pair.split("=")[0].trim()))
                value.append(value.length() > 0 ? "; " : "").append(pair.trim());
        // User cookies come after the kept recorded ones, in the map's iteration order.
        for (Map.Entry<String, String> cookie : cookies.entrySet())
            value.append(value.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
        // Sets the header even when the recorded request had no Cookie header.
        request.getHeaders().setHeader(HeaderID.COOKIE, value.toString());
    }

    private static HttpRequest buildRequest(HttpTransaction recorded, UserState state) throws Exception
    {
        // Without a request datasource, the recorded request object itself is returned.
        if (recorded.getRequestDataSource() == null)
            return recorded.getRequest();
        // The datasource renders the whole raw request from the user's state, and the result is
        // parsed back into a request.
        ByteBuffer value = recorded.getRequestDataSource().getValue(state);
        byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return HttpMessageParser.parseRequest(new ByteArrayInputStream(withRealContentLength(bytes)));
    }

    /** The request bytes with the Content-Length of their body (changed field values change its length). */
    private static byte[] withRealContentLength(byte[] bytes)
    {
        // ISO-8859-1 maps each byte to one char and back, so string offsets equal byte offsets and
        // the body bytes survive the round trip.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        // The header block ends at the first blank line; bytes without one are returned as they
        // are.
        if (end < 0)
            return bytes;
        // Only the first Content-Length header, matched case-insensitively at a line start, gets
        // the body length: everything after the four-byte CRLFCRLF. E.g. 120 bytes with the blank
        // line at offset 100 give 16.
        String head = text.substring(0, end).replaceFirst("(?im)^(Content-Length:[ \\t]*)\\d+", "$1" + (bytes.length - end - 4));
        return (head + text.substring(end)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The user thinks for the given time before the next page. */
    public void think(long millis)
    {
        // Sets an absolute wake-up time. Listeners are told thinking only for a positive time;
        // zero or a negative time reports not thinking.
        _wakeup = System.currentTimeMillis() + millis;
        for (VUEventListener l : _listeners)
            l.thinking(millis > 0);
    }

    private final ITestcase _testcase;
    private final UserState _state;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread is notifying them;
     * each loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<VUEventListener> _listeners = new CopyOnWriteArrayList<VUEventListener>();
    /**
     * Replaced at each pass start; starting non-null lets pageStarted and transactionCompleted
     * work before the first pass.
     */
    private BCState _bc = new BCState();
    private WebPage _page;
    /**
     * Volatile so that threads calling isThinking and getThinkWakeupTime see the latest think
     * values.
     */
    private volatile long _wakeup;
    /** The think time left when a pause held it; 0 when none is held. */
    private volatile long _held_think;
}
