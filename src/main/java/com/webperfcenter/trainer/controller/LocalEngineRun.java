/*
 * Runs a load test's virtual users as threads in this process. The constructor expands the
 * profile's HTTP entries by weight into a round-robin list. setUsers starts or retires User
 * threads from that list to meet the requested count, capped by the engine's capacity. Each User
 * replays its testcase pass after pass and feeds transaction, page and case timings to
 * LoadStatistics, under the metric sets that ProfileMetricSets finds for the played objects. A
 * stop takes effect either after the current pass or at once by interrupt, and waitForStop then
 * joins every thread, retired ones included.
 */
package com.webperfcenter.trainer.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.VirtualUser;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.util.Error;

/**
 * The users of a load test on the engine in this process: each one a thread replaying its
 * testcase's pages and transactions over and over, with the recorded think times, each
 * transaction played as a replay plays it (VirtualUser.play) with the user's own state.
 */
class LocalEngineRun extends EngineRun
{
    LocalEngineRun(EngineMonitor monitor, LoadtestResult result, Repository repository, LoadStatistics stats, boolean to_completion)
    {
        super(monitor);
        _stats = stats;
        _to_completion = to_completion;
        _repository = repository;
        _sets = new ProfileMetricSets(result);
        // These are reset before any user exists, so the capacity that setUsers reads and the
        // error limiter that transact consults start afresh for this run.
        engine().resetErrorLimiter();
        engine().resetMaximumCapacity();
        engine().resetGlobalVariables();
        _proxy_strategy = result.getLoadProfile().getProxyConfiguration().getStrategy();
        for (LoadProfileEntry entry : result.getLoadProfile().getEntries())
        {
            // Other testcase kinds are not played here, so they never enter _entries.
            if (!(entry.getITestcase() instanceof HTTPTestCase))
                continue;
            // Each entry appears once per unit of weight, and at least once, so weight 0 still
            // plays. Weights A=2 and B=1 give [A, A, B], and users are handed entries from it in
            // turn.
            for (int i = 0; i < Math.max(1, entry.getWeight()); i++)
                _entries.add(entry);
        }
    }

    @Override
    synchronized void setUsers(int users)
    {
        // When stopping, or when there are no HTTP entries, the count is left as it is, so users
        // are never started again after stop.
        if (_stopping || _entries.isEmpty())
            return;
        // The engine's capacity caps the count: asking for 500 users with a capacity of 200 runs
        // 200.
        users = Math.min(users, engine().getMaximumCapacity());
        while (_users.size() < users)
        {
            // _started is incremented before the User is built, so the first user takes
            // _entries[0]; with [A, A, B], users 1 to 4 play A, A, B, A. _started never goes down,
            // so users added after a decrease continue the rotation where it left off.
            User user = new User(_entries.get(_started++ % _entries.size()));
            _users.add(user);
            user.start();
        }
        while (_users.size() > users)
        {
            // The newest users go first. Each one finishes its current pass because of
            // stop(false), and it is kept in _removed so that stop and waitForStop still reach it.
            User removed = _users.remove(_users.size() - 1);
            removed.stop(false);
            _removed.add(removed);
        }
    }

    @Override
    synchronized int getUsers()
    {
        // Only users in _users whose run has not finished are counted; retired users in _removed
        // are left out even while they finish their pass.
        int running = 0;
        for (User user : _users)
            if (!user._done)
                running++;
        return running;
    }

    @Override
    synchronized boolean isComplete()
    {
        // This is false before any user has started, so a run that has not begun is not taken as
        // complete.
        return !_users.isEmpty() && getUsers() == 0;
    }

    @Override
    synchronized void stop(boolean now)
    {
        // Once this is set, later setUsers calls start no more users.
        _stopping = true;
        for (User user : _users)
            user.stop(now);
        for (User user : _removed)
            user.stop(now);
    }

    @Override
    void waitForStop() throws InterruptedException
    {
        List<User> users;
        // The lists are copied under the lock and joined outside it, so setUsers, getUsers and
        // stop stay callable while the threads end.
        synchronized (this)
        {
            users = new ArrayList<User>(_users);
            users.addAll(_removed);
        }
        for (User user : users)
            user.join();
    }

    /** The engine's commands (capacity, global variables, error limiter) hold for its users. */
    private LocalPlaybackEngine engine()
    {
        return (LocalPlaybackEngine)_monitor.getEngine();
    }

    /** One virtual user. */
    private class User extends Thread
    {
        User(LoadProfileEntry entry)
        {
            // setUsers has already incremented _started, so the name carries this user's number
            // counted from 1.
            super("Virtual user " + _started);
            // As a daemon, a user thread that is still running does not keep the JVM alive.
            setDaemon(true);
            _entry = entry;
            // _context is a field initializer that createContext builds before this body runs, so
            // it can already be configured here.
            _context.setIncomingBandwidthLimit(entry.getSpeed());
            _context.setPromptForCredentials(false);
            // a user of its own: its cookies, variables and dataset rows
            UserState state = new UserState();
            // _next_rows is shared by every user of the run, so each ParameterProvider continues
            // from the rows that others have taken. Without a repository, the provider gets an
            // empty dataset list.
            state.setParameterProvider(new ParameterProvider(_repository == null ? new ArrayList<DataSet>() : _repository.getDatasetList(), _next_rows));
            engine().addUser(state);
            _user = new VirtualUser(entry.getITestcase(), state);
        }

        void stop(boolean now)
        {
            // A graceful stop only ends the loop before the next pass. With now, _stop_now is also
            // set; it is checked between pages and transactions, and the interrupt breaks a sleep
            // in think or in the iteration delay.
            _stop_after_case = true;
            if (now)
            {
                _stop_now = true;
                interrupt();
            }
        }

        @Override
        public void run()
        {
            HTTPTestCase testcase = (HTTPTestCase)_entry.getITestcase();
            try
            {
                // _stop_after_case is checked only here, so a pass that is under way completes
                // unless _stop_now is also set. repeat counts passes from 1: with maximum repeats
                // of 3 in a run to completion, the loop breaks after the third pass, before its
                // iteration delay.
                for (int repeat = 1; !_stop_after_case; repeat++)
                {
                    _user.businessComponentStarted();
                    List<WebPage> pages = testcase.getWebPages(false);
                    for (int p = 0; p < pages.size() && !_stop_now; p++)
                    {
                        WebPage page = pages.get(p);
                        // A pass has no think time before its first page; that page's recorded
                        // delay is skipped.
                        if (p > 0)
                            think(page.getTimeDelay());
                        _user.pageStarted(page, p);
                        // The page time spans all of its transactions played back to back, from
                        // before the first to after the last.
                        long start = System.currentTimeMillis();
                        boolean failed = false;
                        for (HttpTransaction txn : page.getTransactions(true))
                        {
                            if (_stop_now)
                                break;
                            // Any failed transaction marks the whole page failed, and the page's
                            // later transactions still play.
                            failed |= transact(txn);
                        }
                        _stats.pageCompleted(_sets.get(page), System.currentTimeMillis() - start, failed);
                    }
                    // A pass that an immediate stop cut short is not counted as a completed case.
                    if (!_stop_now)
                        _stats.caseCompleted(_sets.get(_entry));
                    // the repeats hold in a test run to completion only, where 0 is one pass (as its estimate counts)
                    if (_to_completion && repeat >= Math.max(1, _entry.getMaximumRepeats()))
                        break;
                    // The iteration delay follows every pass except the last of a run to
                    // completion, and an immediate stop interrupts it.
                    if (_entry.getIterationDelayMs() > 0)
                        Thread.sleep(_entry.getIterationDelayMs());
                }
            }
            catch (InterruptedException e)
            {
                // stopped
            }
            // a user that ends lets its dataset rows go to the users still running
            _user.getUserState().getParameterProvider().releaseRows(DataSet.LIFESPAN_VIRTUAL_USER);
            // This is set last, after the rows are released, so getUsers and isComplete see the
            // user as ended only once it has given up its rows.
            _done = true;
        }

        /** Plays the recorded transaction as this user (as a replay does); true when it failed. */
        private boolean transact(HttpTransaction recorded)
        {
            // start is taken before play so that a synthesized duration covers the whole attempt
            // when play yields no metrics.
            long start = System.currentTimeMillis();
            HttpTransaction txn = _user.play(recorded, _context, _stats.getStartTime());
            // a failure is a PlaybackError carrying the transaction, request and response
            Error error = txn.getError();
            // Once an immediate stop is under way, a transaction with an error is dropped. It gets
            // no statistics and no recorded error, and it does not fail its page.
            if (error != null && _stop_now)
                return false;
            if (txn.getMetrics() == null)
            {
                txn.setMetrics(new HttpTransactionMetrics());
                txn.getMetrics().setDuration(System.currentTimeMillis() - start);
            }
            // Warnings are still passed to addError below, but they do not count as failures.
            boolean failed = error != null && !error.isWarningOnly();
            // The set is looked up by the recorded transaction because ProfileMetricSets keys its
            // sets by identity on the profile's own objects. It is null for a transaction the map
            // does not hold.
            TransactionMetricSetDefinition set = _sets.get(recorded);
            _stats.transactionCompleted(set, txn.getMetrics(), failed);
            // the Errors view and its export find the transaction by its set in the result
            if (error instanceof PlaybackError && set != null)
                ((PlaybackError)error).setMetricSetId(set.getSetId());
            // The engine's error limiter decides whether this error is kept; when it declines, the
            // failure still counts in the statistics above.
            if (error != null && engine().countError())
                _stats.addError(error);
            return failed;
        }

        /** The user's network: the test's playback proxy, and its local address where IP aliasing chose some. */
        private NetworkContext createContext()
        {
            // This runs as a field initializer during the User constructor, after setUsers has
            // incremented _started, so the local address index is this user's number.
            NetworkContext context = new NetworkContext(_proxy_strategy.createAddressFactory());
            context.setLocalAddress(NetworkAddressFactory.getLocalAddress(_started));
            return context;
        }

        private void think(long recorded_ms) throws InterruptedException
        {
            // A generator derives the delay from the recorded one; without a generator, the
            // recorded delay is used as it is. Zero or a negative value means no pause.
            long ms = _entry.getThinkTimeGenerator() == null ? recorded_ms : _entry.getThinkTimeGenerator().getThinkTime(recorded_ms);
            if (ms > 0)
                Thread.sleep(ms);
        }

        private final LoadProfileEntry _entry;
        private final VirtualUser _user;
        private final NetworkContext _context = createContext();
        /**
         * These flags are written by the controller thread in stop and read by this thread between
         * steps, which is why they are volatile.
         */
        private volatile boolean _stop_after_case;
        private volatile boolean _stop_now;
        /**
         * The user thread writes this flag, and getUsers reads it under the run's lock.
         */
        private volatile boolean _done;
    }

    private final LoadStatistics _stats;
    private final Repository _repository;
    /** Whether the test runs to completion: only then do the users stop after their entry's repeats. */
    private final boolean _to_completion;
    /** The playback proxy strategy of the test. */
    private final ProxySelectionStrategy _proxy_strategy;
    /** The next dataset rows, shared by the users so that each takes a row of its own. */
    private final Map<String, Integer> _next_rows = new HashMap<String, Integer>();
    /** The metric sets of the testcases, pages and transactions played. */
    private final ProfileMetricSets _sets;
    /**
     * Holds the entries repeated by weight, in profile order; users take them in turn.
     */
    private final List<LoadProfileEntry> _entries = new ArrayList<LoadProfileEntry>();
    private final List<User> _users = new ArrayList<User>();
    /** The users taken off by a lowered user count, finishing their case. */
    private final List<User> _removed = new ArrayList<User>();
    /**
     * Counts the users created so far in this run; it drives the entry rotation, the thread names
     * and the local addresses.
     */
    private int _started;
    /**
     * Set by stop; setUsers does nothing afterwards.
     */
    private boolean _stopping;
}
