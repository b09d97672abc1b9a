/*
 * A daemon thread plays each replay while other threads steer it through this single instance's
 * monitor. _thread is non-null exactly while a replay runs. _paused, _thinking and _stop_requested
 * change under the lock with notifyAll, which wakes the waits in waitWhilePaused and think to
 * check them again. Callers set up the next replay with setTestcase and the setters, then call
 * play, which either resumes a paused replay or builds a fresh user, result and replay and starts
 * run or a stepped browser user. The thread clears its state before the final events, so listeners
 * already see the replayer stopped.
 */
package com.dalvinia.analyzer.replay;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongConsumer;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.realbrowsers.driver.HostBrowserDriver;
import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.actions.ElementHiliterLiveEditQueue;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.SoftwareError;
import com.webperfcenter.browser.Browser;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

/**
 * Replays one testcase at a time as a single virtual user (the one shared instance serves every
 * view): sends each transaction's request, built from its datasource, runs its extractors and
 * validators, waits the think times (unless in fast mode) and builds a replay testcase with the
 * responses, timings and errors. Pause, resume, single steps (the play mode) and stop are
 * honoured between transactions and during think times.
 */
public class Replayer implements TestcaseFactory
{
	public static Replayer getInstance()
	{
		return INSTANCE;
	}

	public synchronized void setTestcase(Repository repository, ITestcase testcase)
	{
		// Ignored without notice while a replay runs, so the running thread keeps the testcase and
		// repository it started with.
		if (!isStopped())
			return;
		_repository = repository;
		_testcase = testcase;
	}

	public ITestcase getTestcase()
	{
		return _testcase;
	}

	public Repository getRepository()
	{
		return _repository;
	}

	public void setBrowserSpecification(BrowserSpecification spec)
	{
		_browser_spec = spec;
	}

	/** In fast mode think times are skipped. */
	public void setFastMode(boolean fast)
	{
		_fast = fast;
	}

	public void setReplayMode(ReplayMode mode)
	{
		_replay_mode = mode;
	}

	public synchronized void setPlayMode(PlayMode mode)
	{
		_play_mode = mode;
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator ttg)
	{
		_ttg = ttg;
	}

	/** The network speed of the next replay only; later ones take the replay default. */
	public void setNetworkSpeed(NetworkSpeedSetting speed)
	{
		_network_speed = speed;
	}

	/** The network speed set for the next replay; null when it takes the replay default. */
	public NetworkSpeedSetting getNetworkSpeed()
	{
		return _network_speed;
	}

	/** The next replay starts its datasets from the beginning. */
	public void resetParameterProvider()
	{
		_parameters = null;
	}

	/**
	 * The dataset rows of a replay that starts: from the first rows, or, where the replays remember
	 * their dataset positions, from the rows after those the last replay took.
	 */
	private void startParameters()
	{
		// Without a repository the provider is left as it was, possibly from an earlier replay.
		if (_repository == null)
			return;
		// The kept provider gets the repository's current datasets and releases the rows it held
		// for a virtual user's lifespan.
		if (_parameters == null || !com.webperfcenter.trainer.model.SystemProperties.getInstance().isRememberDatasetStateEnabled())
			_parameters = new ParameterProvider(_repository.getDatasetList());
		else
		{
			_parameters.setDatasets(_repository.getDatasetList());
			_parameters.releaseRows(com.webperfcenter.param.DataSet.LIFESPAN_VIRTUAL_USER);
		}
	}

	public HTTPTestCaseReplay getReplay()
	{
		return _replay;
	}

	/** The testcase being built by the current (or last) replay. */
	public HTTPTestCase getReplayTestcase()
	{
		return _replay == null ? null : _replay.getTestcase();
	}

	public HTTPTestCase getCurrentTestcase()
	{
		return getReplayTestcase();
	}

	public LoadtestResult getResult()
	{
		return _result;
	}

	public IVirtualUser getVirtualUser()
	{
		return _vuser;
	}

	/** Index of the last page completed by the current replay, -1 before the first. */
	public int getLastCompletedPage()
	{
		return _last_page;
	}

	public synchronized boolean isStopped()
	{
		return _thread == null;
	}

	public synchronized boolean isPaused()
	{
		return _thread != null && _paused;
	}

	/**
	 * Thinking counts as not playing, so views can tell the three running states apart; each reads
	 * the fields under the lock.
	 */
	public synchronized boolean isPlaying()
	{
		return _thread != null && !_paused && !_thinking;
	}

	public synchronized boolean isThinking()
	{
		return _thread != null && _thinking;
	}

	/**
	 * Starts a replay of the testcase set, or resumes a paused one. With a single-page or
	 * single-URL play mode the replay pauses again after that step.
	 *
	 * @throws IOException when the replay cannot be prepared (the browser specified for a browser
	 *  testcase is not installed)
	 */
	public synchronized void play() throws IOException
	{
		// Resumes a running replay instead of restarting it: clearing the flag and calling
		// notifyAll wake the thread from waitWhilePaused or from the think wait.
		if (_thread != null)
		{
			_paused = false;
			notifyAll();
			fire(l -> l.replayStarted());
			if (_vuser instanceof VirtualUser)
				((VirtualUser)_vuser).started();
			// If the pause came during a think time, listeners are told again that the user is
			// thinking, since the thread goes back to that wait.
			if (_thinking)
				fire(l -> l.isThinking(true));
			return;
		}
		if (_testcase instanceof SteppedTestcase)
		{
			playStepped((SteppedTestcase)_testcase);
			return;
		}
		// Any other testcase type is only logged, and the replayer stays stopped.
		if (!(_testcase instanceof HTTPTestCase))
		{
			Debug.log.out("Replayer.play() - not an HTTP testcase: " + _testcase);
			return;
		}
		_stop_requested = false;
		_paused = false;
		_last_page = -1;
		final HTTPTestCase source = (HTTPTestCase)_testcase;
		// Uses the speed set for this replay or else the replay default; clearing it makes the
		// next replay fall back to the default unless set again.
		_context.setIncomingBandwidthLimit(_network_speed != null ? _network_speed : NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting());
		_network_speed = null;
		UserState state = new UserState();
		startParameters();
		state.setParameterProvider(_parameters);
		// The user gets the played view while run walks the source's own pages; both list the same
		// pages in the same order, so index p names the same page in each.
		_vuser = new VirtualUser(playedView(source), state);
		_context.setProxyCalculator(DefaultProxyStrategyConfiguration.getInstance().getStrategy().createAddressFactory());
		// named after its start time, apart from the testcase's other replays: a report finds its replay by that name
		Date start = new Date();
		HTTPTestCase replay_testcase = new HTTPTestCase(NameUtils.getItemName(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(start),
			NameUtils.getNames(source.getReplays())));
		_replay = new HTTPTestCaseReplay(source, replay_testcase, start);
		// A fresh result for each replay; its start time is the base for transaction times and
		// error offsets.
		_result = new LoadtestResult(new LoadProfile(source.getName()), null, null);
		_replay.setResult(_result);
		fire(l -> l.aboutToStartReplay());
		// A daemon thread, so an unfinished replay does not keep the application from exiting.
		_thread = new Thread(() -> run(source, replay_testcase, state), "Replayer " + source.getName());
		_thread.setDaemon(true);
		_thread.start();
	}

	/** Plays a stepped testcase in the browser of the browser specification set. */
	private void playStepped(final SteppedTestcase testcase) throws IOException
	{
		// Checked before any state changes, so a missing browser leaves the last replay's state as
		// it was.
		if (_browser_spec != null && _browser_spec.findSpecifiedBrowser() == null)
			throw new IOException("browser not found: " + _browser_spec.getDescription());
		_stop_requested = false;
		_paused = false;
		_last_page = -1;
		UserState state = new UserState();
		startParameters();
		state.setParameterProvider(_parameters);
		Browser browser = _browser_spec == null ? null : _browser_spec.findSpecifiedBrowser();
		// Uses the browser's name when one is found, otherwise the specification's description, or
		// an empty name with no specification; the driver gets the browser's path or, failing
		// that, this name.
		String name = browser != null ? browser.getName() : _browser_spec == null ? "" : _browser_spec.getDescription();
		// the browser of the last replay stays open (to look at, and to hilite elements in while
		// editing locators) until the next browser replay starts
		if (_browser_driver != null)
			_browser_driver.close();
		_browser_driver = new HostBrowserDriver(browser == null ? name : browser.getPath(), state);
		ElementHiliterLiveEditQueue.getInstance().setDriver(_browser_driver);
		final SteppedBrowserVirtualUser vu = new SteppedBrowserVirtualUser(testcase, state, _browser_driver, name)
		{
			/** Pauses before a step with a breakpoint; waits while paused. */
			@Override
			protected boolean beforeStep(SingleActionStep step)
			{
				// A breakpoint pauses before the step runs; waitWhilePaused then blocks until play
				// or stop and returns false on stop.
				if (step.isBreakpoint())
					pause();
				return waitWhilePaused();
			}

			/** Waits a Think step as a page's think time is waited (think time generator, pause and stop). */
			@Override
			protected void think(ThinkAction action)
			{
				// Sends the step's duration through the same think-time logic as page delays; the
				// lambda sets this user's think clock.
				Replayer.this.think(this, ms -> think(ms), action.getDuration().toMilliSeconds());
			}

			/** Reports the step's error and pauses after it in the single-step modes. */
			@Override
			protected void afterStep(SingleActionStep step, BrowserStepError error)
			{
				if (error != null)
					_result.addError(error);
				// Pauses after every step in either single-step mode; only the matching call
				// pauses, and a stop request suppresses both.
				stepDone(PlayMode.SINGLE_URL);
				stepDone(PlayMode.SINGLE_PAGE);
			}
		};
		_vuser = vu;
		// Stepped replays build no replay testcase, so getReplay and getReplayTestcase give null
		// for them.
		_replay = null;
		_result = new LoadtestResult(new LoadProfile(testcase.getName()), null, null);
		fire(l -> l.aboutToStartReplay());
		_thread = new Thread(() ->
		{
			fire(l -> l.replayStarted());
			try
			{
				vu.run();
			}
			catch (RuntimeException e)
			{
				Debug.log.out("Replayer.playStepped() - replay failed", e);
				// A runtime failure of the user becomes a software error in the result, timed from
				// the result's start, so the thread still reaches the cleanup below.
				_result.addError(new SoftwareError(e.toString(), System.currentTimeMillis() - _result.getStartTime(), e));
			}
			_result.setStopTime(System.currentTimeMillis());
			synchronized (Replayer.this)
			{
				// Cleared under the lock before replayStopped, so listeners already see isStopped
				// and may start another replay.
				_thread = null;
				_paused = false;
			}
			fire(l -> l.replayStopped());
		}, "Replayer " + testcase.getName());
		_thread.setDaemon(true);
		_thread.start();
	}

	public synchronized void pause()
	{
		// Does nothing when stopped or already paused, so repeated pauses send one event.
		if (_thread == null || _paused)
			return;
		_paused = true;
		// Wakes a think wait so it waits again with no timeout until resumed.
		notifyAll();
		fire(l -> l.replayPaused());
		if (_vuser instanceof VirtualUser)
			((VirtualUser)_vuser).paused();
	}

	/** Stops the replay at the next transaction or during the current think time. */
	public synchronized void requestStop()
	{
		_stop_requested = true;
		// A stepped browser user is stopped directly, because it runs its own steps in vu.run
		// rather than in this replayer's loop.
		if (_vuser instanceof SteppedBrowserVirtualUser)
			((SteppedBrowserVirtualUser)_vuser).stop();
		// Wakes a paused thread or a think wait so it sees the request at once.
		notifyAll();
	}

	/** Blocks until the current replay ends (for callers off the UI thread). */
	public void waitForStop() throws InterruptedException
	{
		Thread thread;
		synchronized (this)
		{
			// Reads the thread under the lock but joins it outside the lock; joining inside would
			// deadlock, since the replay thread needs the lock to clear _thread.
			thread = _thread;
		}
		if (thread != null)
			thread.join();
	}

	private void run(HTTPTestCase source, HTTPTestCase replay_testcase, UserState state)
	{
		VirtualUser vu = (VirtualUser)_vuser;
		replay_testcase.setStartTime(System.currentTimeMillis());
		// The replay is attached to its source when it starts, not when it ends.
		source.addReplay(_replay);
		fire(l -> l.replayStarted());
		vu.started();
		for (TestcaseFactoryListener l : _factory_listeners)
			l.testcaseStarted(this, replay_testcase);
		try
		{
			vu.businessComponentStarted();
			List<WebPage> pages = source.getWebPages(false);
			// A stop during a page takes effect after the transaction in progress, through the
			// next waitWhilePaused.
			for (int p = 0; p < pages.size() && !_stop_requested; p++)
			{
				WebPage page = pages.get(p);
				// Every page but the first waits its recorded think time first; false from either
				// wait means stop.
				if (!waitWhilePaused() || (p > 0 && !think(vu, vu::think, page.getTimeDelay())))
					break;
				// Reports the played view's page with the same index, since that copy is what the
				// user plays.
				vu.pageStarted(((HTTPTestCase)vu.getTestCase()).getPage(p), p);
				WebPage replay_page = null;
				for (HttpTransaction txn : page.getTransactions(true))
				{
					if (!waitWhilePaused())
						break;
					HttpTransaction done = replay(vu, txn);
					vu.transactionCompleted(done);
					// The page's first completed transaction opens its replay page and carries
					// over the title, delay and goals, and later ones are added to it; a page
					// stopped before its first transaction adds nothing.
					if (replay_page == null)
					{
						replay_page = new WebPage(done);
						replay_page.setUserDefinedTitle(page.getUserDefinedTitle());
						replay_page.setTimeDelay(page.getTimeDelay());
						replay_page.setPerformanceGoal(page.getPerformanceGoal());
						replay_page.setFailureRateGoal(page.getFailureRateGoal());
						replay_testcase.add(replay_page);
					}
					else
						replay_page.add(new com.webperfcenter.model.CompositeWrapper<HttpTransaction>(done));
					stepDone(PlayMode.SINGLE_URL);
				}
				// Also set for a page cut short by a stop, whose pageCompleted event is still
				// sent.
				_last_page = p;
				final int completed = p;
				fire(l -> l.pageCompleted(Integer.valueOf(completed)));
				stepDone(PlayMode.SINGLE_PAGE);
			}
		}
		catch (RuntimeException e)
		{
			Debug.log.out("Replayer.run() - replay failed", e);
			// A runtime failure ends the whole replay and is kept as a software error timed from
			// the result's start.
			_result.addError(new SoftwareError(e.toString(), System.currentTimeMillis() - _result.getStartTime(), e));
		}
		replay_testcase.setStopTime(System.currentTimeMillis());
		_result.setStopTime(replay_testcase.getStopTime());
		synchronized (this)
		{
			// Cleared under the lock before the completion events, so listeners see the replayer
			// stopped.
			_thread = null;
			_paused = false;
			_thinking = false;
		}
		for (TestcaseFactoryListener l : _factory_listeners)
			l.testcaseCompleted(this, replay_testcase);
		vu.stopped();
		fire(l -> l.replayStopped());
	}

	/**
	 * The testcase as the virtual user plays it, for the views that count its pages and URLs: the
	 * pages and transactions not filtered out by hostname (the same transactions, in pages of its
	 * own), with the testcase's authentication settings that the user plays by.
	 */
	private static HTTPTestCase playedView(HTTPTestCase source)
	{
		HTTPTestCase played = new HTTPTestCase(source.getName());
		played.setSpeculativeAuthentication(source.useSpeculativeAuthentication());
		played.setIdentity(null, source.getIdentity(null));
		played.setUseIdentitiesForProxy(source.useIdentitiesForProxies());
		for (WebPage page : source.getWebPages(false))
		{
			List<HttpTransaction> txns = page.getTransactions(true);
			// The first transaction starts the page and the rest are wrapped onto it, so the
			// played copy shares the source's transaction objects.
			WebPage played_page = new WebPage(txns.get(0));
			for (HttpTransaction txn : txns.subList(1, txns.size()))
				played_page.add(new com.webperfcenter.model.CompositeWrapper<HttpTransaction>(txn));
			played.add(played_page);
		}
		return played;
	}

	/** Plays one transaction through the virtual user and hands its outcome on. */
	private HttpTransaction replay(VirtualUser vu, HttpTransaction recorded)
	{
		// Transaction listeners hear of the request only after it has been played, then of its
		// failure or its completion.
		HttpTransaction txn = vu.play(recorded, _context, _result.getStartTime());
		for (TransactionListener l : _transaction_listeners)
			l.requestStarted(txn, null);
		// A failed transaction's error is also added to the result, so the replay's errors include
		// it.
		PlaybackError error = (PlaybackError)txn.getError();
		if (error != null)
		{
			_result.addError(error);
			for (TransactionListener l : _transaction_listeners)
				l.transactionFailure(txn, null, error);
		}
		else
			for (TransactionListener l : _transaction_listeners)
				l.responseCompleted(txn, null);
		return txn;
	}

	/** Waits the think time, kept on the user's think clock; false when stopped meanwhile. */
	private boolean think(IVirtualUser vu, LongConsumer clock, long recorded_ms)
	{
		// Fast mode skips the wait; otherwise a think time generator, when set, replaces the
		// recorded time. A recorded 3000 ms in fast mode gives 0, and then no thinking events are
		// sent.
		long millis = _fast ? 0 : (_ttg == null ? recorded_ms : _ttg.getThinkTime(recorded_ms));
		if (millis <= 0)
			return waitWhilePaused();
		synchronized (this)
		{
			_thinking = true;
		}
		clock.accept(millis);
		fire(l -> l.isThinking(true));
		// Each pass works out what is left from the user's wakeup time, so a notifyAll from play,
		// pause or stop only makes it check again; while paused it waits with no timeout.
		synchronized (this)
		{
			try
			{
				// a pause holds the think time (and the user's think clock); play resumes what is left
				for (long left = millis; !_stop_requested && (_paused || left > 0); left = vu.getThinkWakeupTime() - System.currentTimeMillis())
					wait(_paused ? 0 : left);
			}
			catch (InterruptedException e)
			{
				// An interrupt is treated as a stop request.
				_stop_requested = true;
			}
			_thinking = false;
			// Clearing the clock and the flag happens even on a stop, so views stop showing a
			// think time.
			clock.accept(0);
			fire(l -> l.isThinking(false));
		}
		// Returns false after a stop during the wait; a pause that came as the wait ended is
		// waited out here.
		return waitWhilePaused();
	}

	/** Blocks while paused; false when the replay is to stop. */
	private synchronized boolean waitWhilePaused()
	{
		try
		{
			while (_paused && !_stop_requested)
				wait();
		}
		catch (InterruptedException e)
		{
			_stop_requested = true;
		}
		return !_stop_requested;
	}

	/** Pauses after the step the play mode asks for. */
	private void stepDone(PlayMode step)
	{
		boolean pause;
		synchronized (this)
		{
			// A stop request suppresses the pause, so a stopping replay is not held at a step.
			pause = _play_mode == step && !_stop_requested;
		}
		if (pause)
			pause();
	}

	private void fire(java.util.function.Consumer<ReplayerListener> event)
	{
		for (ReplayerListener l : _listeners)
		{
			// Guards each listener, so one that throws is logged and the other listeners and the
			// replay thread go on.
			try
			{
				event.accept(l);
			}
			catch (RuntimeException e)
			{
				Debug.log.out("Replayer - listener failed", e);
			}
		}
	}

	/**
	 * A listener added twice is held once, here and in the other add methods.
	 */
	public void addReplayerListener(ReplayerListener listener)
	{
		_listeners.addIfAbsent(listener);
	}

	public void removeReplayerListener(ReplayerListener listener)
	{
		_listeners.remove(listener);
	}

	public void addFactoryListener(TestcaseFactoryListener listener)
	{
		_factory_listeners.addIfAbsent(listener);
	}

	public void removeFactoryListener(TestcaseFactoryListener listener)
	{
		_factory_listeners.remove(listener);
	}

	public void addTransactionListener(TransactionListener listener)
	{
		_transaction_listeners.addIfAbsent(listener);
	}

	public void removeTransactionListener(TransactionListener listener)
	{
		_transaction_listeners.remove(listener);
	}

	private static final Replayer INSTANCE = new Replayer();

	private final CopyOnWriteArrayList<ReplayerListener> _listeners = new CopyOnWriteArrayList<ReplayerListener>();
	private final CopyOnWriteArrayList<TestcaseFactoryListener> _factory_listeners = new CopyOnWriteArrayList<TestcaseFactoryListener>();
	private final CopyOnWriteArrayList<TransactionListener> _transaction_listeners = new CopyOnWriteArrayList<TransactionListener>();
	/** Its proxies are those of the Playback Proxy preferences, set as each replay starts. */
	private final NetworkContext _context = new NetworkContext(null);
	private Repository _repository;
	private ITestcase _testcase;
	private BrowserSpecification _browser_spec;
	private BrowserDriver _browser_driver;
	private ReplayMode _replay_mode = ReplayMode.INTERACTIVE;
	private PlayMode _play_mode = PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
	private ThinkTimeGenerator _ttg;
	private NetworkSpeedSetting _network_speed;
	private ParameterProvider _parameters;
	private volatile boolean _fast;
	/**
	 * Written by play and read from other threads, hence volatile.
	 */
	private volatile HTTPTestCaseReplay _replay;
	private volatile LoadtestResult _result;
	private volatile IVirtualUser _vuser;
	private volatile int _last_page = -1;
	/**
	 * Guarded by this monitor; it is non-null only while a replay thread runs, which is what
	 * isStopped reports.
	 */
	private Thread _thread;
	/**
	 * _paused and _thinking are read and written only under the lock.
	 */
	private boolean _paused;
	private boolean _thinking;
	/**
	 * Volatile as well as set under the lock, so the replay loop can test it without locking.
	 */
	private volatile boolean _stop_requested;
}
