/*
 * A singleton that owns the recording proxy and turns the transactions it completes into pages of
 * the current testcase. The proxy server calls the TransactionListener methods; while recording,
 * completed transactions get sequential ids and are grouped into pages, and every event is passed
 * on to the registered transaction listeners. A recording runs from setTestcase and
 * setRecording(true) to setRecording(false), which stamps the stop time, saves the repository
 * holding the testcase, clears the current testcase and tells the listeners. A nested monitor, fed
 * by the same server, tracks transactions in flight so callers can tell whether the proxy is idle,
 * busy or stalled.
 */
package com.webperfcenter.trainer.recorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserLaunchIntercept;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

/**
 * Records the HTTP traffic of a browser pointed at the local recording proxy into a testcase:
 * each completed transaction is added to the current page or starts a new one (the page's think
 * time is the gap since the previous transaction ended); stopping saves the testcase into its
 * repository.
 */
public class Recorder implements iRecorder, TestcaseFactory, TransactionListener
{
	public static Recorder getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Starts the recording proxy on the configured ports.
	 *
	 * @return true when the proxy settings were restored
	 * @throws IOException when a port is taken
	 */
	public static boolean initialize() throws IOException
	{
		getInstance().updatePorts();
		// Returns true whenever updatePorts doesn't throw.
		return true;
	}

	private Recorder()
	{
		// The monitor listens to the server directly, so it sees all traffic, while the recorder's
		// own recording and forwarding happen only while recording.
		_server.addTransactionListener(this);
		_server.addTransactionListener(_monitor);
		// Transactions to the hosts and URLs of the Blocked Hosts and URLs page are passed on unrecorded.
		_server.setBlockList(GlobalBlockList.getInstance());
		// The pages a newly launched recording browser is sent to are answered by the proxy itself.
		_server.registerIntercept(BrowserLaunchIntercept.BROWSER_SPLASH_INTERCEPT);
		_server.registerIntercept(BrowserLaunchIntercept.BROWSER_SECURE_SPLASH_INTERCEPT);
		_server.registerIntercept(BrowserLaunchIntercept.BROWSER_RENDER_TEST_INTERCEPT);
	}

	/** (Re)starts the recording proxy on the ports configured in the system properties. */
	public synchronized void updatePorts() throws IOException
	{
		SystemProperties props = SystemProperties.getInstance();
		// The ports are read on every call, so a changed setting takes effect on the next call.
		_server.start(props.getPort(), props.getSecurePort());
	}

	/** The configured HTTP port. */
	public int getHttpPort()
	{
		// The configured ports may differ from the ones in use until updatePorts runs again.
		return SystemProperties.getInstance().getPort();
	}

	public int getHttpsPort()
	{
		return SystemProperties.getInstance().getSecurePort();
	}

	/** The port the proxy listens on now, -1 when not started. */
	public int getInUseHttpPort()
	{
		return _server.getHttpPort();
	}

	public int getInUseSslPort()
	{
		return _server.getHttpsPort();
	}

	public NetworkContext getNetworkContext()
	{
		return _server.getNetworkContext();
	}

	public WebPageGrouper getWebPageGrouper()
	{
		return _grouper;
	}

	public void registerIntercept(UrlIntercept intercept)
	{
		_server.registerIntercept(intercept);
	}

	public Browser getBrowser()
	{
		return _browser;
	}

	public void setBrowser(Browser browser)
	{
		_browser = browser;
	}

	public Repository getRepository()
	{
		return _repository;
	}

	public void setRepository(Repository repository)
	{
		_repository = repository;
	}

	/** The testcase the next recording goes into. */
	public synchronized void setTestcase(HTTPTestCase testcase)
	{
		// A new page grouping starts: the next transaction opens a page with no think time.
		// Transaction ids keep counting across testcases, since _last_id isn't reset.
		_testcase = testcase;
		_page = null;
		_last_end = 0;
	}

	public HTTPTestCase getCurrentTestcase()
	{
		return _testcase;
	}

	public RecordingHealth getRecordingHealthInfo()
	{
		return _health;
	}

	public iConnectionMonitor getMonitor()
	{
		return _monitor;
	}

	/** The next transaction starts a new page. */
	public synchronized void forceNewPage()
	{
		// The flag stays set until responseCompleted creates a page.
		_force_new_page = true;
	}

	public boolean getRecording()
	{
		return _recording;
	}

	/**
	 * Starting starts the proxy when it isn't listening yet; stopping completes the last page and
	 * saves the repository holding the testcase.
	 */
	public void setRecording(boolean recording)
	{
		synchronized (this)
		{
			// A repeated value does nothing, so there is no second start time and there are no
			// duplicate events.
			if (recording == _recording)
				return;
			if (recording)
			{
				// The proxy is only started when it isn't listening (a negative port); a failure
				// leaves recording off and surfaces as IllegalStateException.
				if (_server.getHttpPort() < 0)
				{
					try
					{
						updatePorts();
					}
					catch (IOException e)
					{
						throw new IllegalStateException("The recording proxy can't start: " + e.getMessage(), e);
					}
				}
				// Outgoing requests get a newly created default proxy setting at each start.
				_server.getNetworkContext().setProxyCalculator(ProxyAddressFactoryFactory.createDefault());
				// Fresh health flags and an emptied monitor, so nothing from an earlier recording
				// carries over.
				_health = new RecordingHealth();
				_monitor.reset();
				_recording = true;
				// With no testcase, listeners are told of null and responseCompleted records
				// nothing.
				if (_testcase != null)
					_testcase.setStartTime(System.currentTimeMillis());
				// Unlike the stop events, these start events are sent while the recorder's lock is
				// held.
				for (iHTTPRecorderListener l : _listeners)
					l.started();
				for (TestcaseFactoryListener l : _factory_listeners)
					l.testcaseStarted(this, _testcase);
				return;
			}
			// Cleared under the lock first, so responseCompleted drops transactions from here on;
			// notifyAll wakes waitUntilEndOfRecording.
			_recording = false;
			_page = null;
			notifyAll();
		}
		if (_testcase != null)
		{
			_testcase.setStopTime(System.currentTimeMillis());
			// Saved only when the repository lists the testcase, as RecordCommand arranges; a
			// failed save is logged, not thrown.
			if (_repository != null && _repository.getTestcaseList().contains(_testcase))
				save();
		}
		HTTPTestCase completed = _testcase;
		// Nothing is being built once recording stops (see TestcaseFactory.getCurrentTestcase).
		synchronized (this)
		{
			// The lock was released in between, so the testcase is cleared only if no new
			// recording has started and no other testcase has been set.
			if (!_recording && _testcase == completed)
				_testcase = null;
		}
		// Stop listeners receive the captured testcase even though the recorder no longer holds
		// it.
		for (TestcaseFactoryListener l : _factory_listeners)
			l.testcaseCompleted(this, completed);
		for (iHTTPRecorderListener l : _listeners)
			l.stopped();
	}

	private void save()
	{
		try
		{
			_repository.save();
		}
		catch (IOException e)
		{
			Debug.log.out("Recorder.save() - can't save " + _repository, e);
		}
	}

	public synchronized void waitUntilEndOfRecording() throws InterruptedException
	{
		// Waits in a loop, so a wake-up while still recording waits again; returns at once when
		// not recording.
		while (_recording)
			wait();
	}

	/** Adds the completed transaction to the testcase. */
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		// a page is told to the listeners (counted) as soon as it is in the testcase
		WebPage started = null;
		synchronized (this)
		{
			// Outside a recording, or with no testcase, the transaction is dropped and no listener
			// hears of it.
			if (!_recording || _testcase == null)
				return;
			_health.getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);
			// Uses the measured start when it is present and positive, else the current time.
			long start = txn.getMetrics() != null && txn.getMetrics().getStartTime() > 0 ? txn.getMetrics().getStartTime() : System.currentTimeMillis();
			// Ids are given in completion order, not request order.
			txn.setTransactionId(++_last_id);
			// A new page opens when there is none yet (the first transaction after a start or
			// setTestcase), when one is forced, or when isRecordWebPpages() holds and
			// startsNewPage says so against the previous transaction.
			if (_page == null || _force_new_page || (_grouper.isRecordWebPpages() && _grouper.startsNewPage(txn, _previous)))
			{
				_page = new WebPage(txn);
				started = _page;
				// Think time is the gap from the latest end of any earlier transaction: a last end
				// of 10000 and a start of 12500 give 2500 ms. An overlapping start gives 0, and so
				// does the first page.
				_page.setTimeDelay(_last_end == 0 ? 0 : Math.max(0, start - _last_end));
				_testcase.add(_page);
				_force_new_page = false;
			}
			else
				_page.add(new CompositeWrapper<HttpTransaction>(txn));
			_previous = txn;
			// Keeps the latest end seen: a start of 12500 with a duration of 800 raises it to
			// 13300, unless it is already later.
			_last_end = Math.max(_last_end, start + (txn.getMetrics() == null ? 0 : txn.getMetrics().getDuration()));
		}
		// Told outside the lock; a new page is announced before the command that opened it.
		if (started != null)
			for (iHTTPRecorderListener l : _listeners)
				l.finishedWebPage(started);
		for (iHTTPRecorderListener l : _listeners)
			l.finishedCommand(txn);
		for (TransactionListener l : _transaction_listeners)
			l.responseCompleted(txn, connection);
	}

	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		// _recording is volatile, so these forwarders read it without the lock.
		if (_recording)
			for (TransactionListener l : _transaction_listeners)
				l.requestStarted(txn, connection);
	}

	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		if (_recording)
			for (TransactionListener l : _transaction_listeners)
				l.requestCompleted(txn, connection);
	}

	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		if (_recording)
			for (TransactionListener l : _transaction_listeners)
				l.responseStarted(txn, connection);
	}

	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		if (_recording)
			for (TransactionListener l : _transaction_listeners)
				l.transactionRestartedForCAN(txn, connection);
	}

	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connection, Error error)
	{
		if (_recording)
			for (TransactionListener l : _transaction_listeners)
				l.transactionFailure(txn, connection, error);
	}

	public void addRecorderListener(iHTTPRecorderListener listener)
	{
		_listeners.addIfAbsent(listener);
	}

	public void removeRecorderListener(iHTTPRecorderListener listener)
	{
		_listeners.remove(listener);
	}

	/** Hears the connections the proxy makes to servers. */
	public void addServerConnectionListener(ConnectionListener listener)
	{
		_server.addConnectionListener(listener);
	}

	public void removeServerConnectionListener(ConnectionListener listener)
	{
		_server.removeConnectionListener(listener);
	}

	public void addConnectionListener(ConnectionListener listener)
	{
		_server.addConnectionListener(listener);
	}

	public void removeConnectionListener(ConnectionListener listener)
	{
		_server.removeConnectionListener(listener);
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

	/** Follows the requests in flight through the proxy. */
	private static class ConnectionMonitor implements iConnectionMonitor, TransactionListener
	{
		public synchronized long lastActivity()
		{
			return _last_activity;
		}

		public synchronized boolean isActive()
		{
			// Active and stalled split a busy proxy by whether any transaction event came within
			// STALL_MS: with requests pending and the last event 12 s ago, the proxy is stalled.
			return !_pending.isEmpty() && System.currentTimeMillis() - _last_activity < STALL_MS;
		}

		public synchronized boolean isStalled()
		{
			return !_pending.isEmpty() && System.currentTimeMillis() - _last_activity >= STALL_MS;
		}

		public synchronized boolean isIdle()
		{
			// Idle ignores time and only asks whether anything is pending.
			return _pending.isEmpty();
		}

		public synchronized boolean isSending()
		{
			return !_sending.isEmpty();
		}

		public synchronized boolean isReceiving()
		{
			return !_receiving.isEmpty();
		}

		/** Forgets the requests of an earlier recording. */
		synchronized void reset()
		{
			// Called at each recording start.
			_pending.clear();
			_sending.clear();
			_receiving.clear();
		}

		public synchronized Object waitingOn()
		{
			List<String> urls = new ArrayList<String>();
			for (HttpTransaction txn : _pending)
				urls.add(txn.getRequest() == null ? "?" : txn.getRequest().getFullURL(txn.isSecure()));
			// Returns a new list of URLs in the order the requests started, with "?" where a
			// transaction has no request.
			return urls;
		}

		public synchronized void requestStarted(HttpTransaction txn, ChannelConnectionHandler connection)
		{
			_pending.add(txn);
			_sending.add(txn);
			_last_activity = System.currentTimeMillis();
		}

		public synchronized void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
		{
			_sending.remove(txn);
			_last_activity = System.currentTimeMillis();
		}

		public synchronized void responseStarted(HttpTransaction txn, ChannelConnectionHandler connection)
		{
			_receiving.add(txn);
			_last_activity = System.currentTimeMillis();
		}

		public synchronized void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
		{
			done(txn);
		}

		/**
		 * A restart changes nothing: the transaction stays in whatever sets it is in.
		 */
		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection)
		{
		}

		public synchronized void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connection, Error error)
		{
			done(txn);
		}

		/** A completed or failed transaction is no longer sending, receiving or pending. */
		private void done(HttpTransaction txn)
		{
			// Removes the transaction from all three sets, so a failure mid-send or mid-receive
			// leaves nothing behind.
			_pending.remove(txn);
			_sending.remove(txn);
			_receiving.remove(txn);
			_last_activity = System.currentTimeMillis();
		}

		/**
		 * Ten seconds without any event separates active from stalled.
		 */
		private static final long STALL_MS = 10000;
		// a transaction sent again (after a credentials prompt) is held once
		private final Set<HttpTransaction> _pending = new LinkedHashSet<HttpTransaction>();
		private final Set<HttpTransaction> _sending = new LinkedHashSet<HttpTransaction>();
		private final Set<HttpTransaction> _receiving = new LinkedHashSet<HttpTransaction>();
		private long _last_activity;
	}

	/**
	 * Created with the class; the constructor registers it with the server.
	 */
	private static final Recorder INSTANCE = new Recorder();

	/**
	 * The proxy's own network context, which getNetworkContext returns and RecordCommand limits.
	 */
	private final MultiProtocolServer _server = new MultiProtocolServer(new NetworkContext(ProxyAddressFactoryFactory.createDefault()));
	private final ConnectionMonitor _monitor = new ConnectionMonitor();
	private final WebPageGrouper _grouper = new WebPageGrouper();
	private final CopyOnWriteArrayList<iHTTPRecorderListener> _listeners = new CopyOnWriteArrayList<iHTTPRecorderListener>();
	private final CopyOnWriteArrayList<TestcaseFactoryListener> _factory_listeners = new CopyOnWriteArrayList<TestcaseFactoryListener>();
	private final CopyOnWriteArrayList<TransactionListener> _transaction_listeners = new CopyOnWriteArrayList<TransactionListener>();
	/**
	 * Volatile: the forwarders and getRecording read it without the lock.
	 */
	private volatile boolean _recording;
	private volatile Browser _browser;
	private volatile Repository _repository;
	private HTTPTestCase _testcase;
	private RecordingHealth _health = new RecordingHealth();
	private WebPage _page;
	private HttpTransaction _previous;
	/**
	 * 0 means no transaction yet since the last setTestcase, which gives the next page a think
	 * time of 0.
	 */
	private long _last_end;
	private boolean _force_new_page;
	private int _last_id;
}
