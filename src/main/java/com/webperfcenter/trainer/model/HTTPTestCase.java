/*
 * Holds a recorded HTTP test case: its ordered web pages, whose transactions carry the recorded
 * requests and responses, the replays made of it, and the settings replays use. The page list is
 * guarded by the modification lock and read through copies. Changes go through add, remove and
 * replacePages, and events reach listeners after the lock is released. Deep copies use Java
 * serialization; the lock and listeners are transient and rebuilt on reading, so a copy starts
 * with no listeners.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.threads.UILockableObject;
import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.model.iFilteredComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.tcloops.FixedIterationLoopCondition;
import com.webperfcenter.trainer.model.tcloops.LoopExitCondition;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iCloneable;
import com.webperfcenter.util.iNamed;
import com.webperfcenter.util.iTimeable;

/**
 * A recorded HTTP testcase: its web pages (each holding its transactions), its replays and the
 * settings used to replay it (restart page, loop exit, connections, hostnames filtered out...).
 * Listeners hear of pages added, removed and of other changes.
 */
public class HTTPTestCase implements ITestcase, iFilteredComposite, UILockableObject, iCloneable, iNamed, iTimeable, Serializable
{
	public HTTPTestCase(String name)
	{
		// Every other field starts from its declared default: one loop iteration, four connections
		// per host, SNI on, and the replay limit taken from the settings.
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public ResourceMetadata getMetadata()
	{
		return _metadata;
	}

	@Override
	public Object getModificationLock()
	{
		// The same object guards the page list, so a caller holding it gets several page reads
		// that agree with each other.
		return _lock;
	}

	// ---- pages and transactions

	public List<WebPage> getWebPages()
	{
		synchronized (_lock)
		{
			// A copy, so callers can iterate over it while pages are added or removed.
			return new ArrayList<WebPage>(_pages);
		}
	}

	/** With include_filtered false, pages whose every transaction is filtered out by host are left out. */
	public List<WebPage> getWebPages(boolean include_filtered)
	{
		if (include_filtered)
			return getWebPages();
		List<WebPage> pages = new ArrayList<WebPage>();
		// A page is kept as soon as one of its transactions is not filtered out, so a page with no
		// transactions is left out as well.
		for (WebPage page : getWebPages())
			for (HttpTransaction txn : page.getTransactions())
				if (!txn.getFilteredByHostname())
				{
					pages.add(page);
					break;
				}
		return pages;
	}

	/** With hide_filtered true, pages whose every transaction is filtered out by host are left out; false gives all. */
	@Override
	public List<WebPage> getAllElements(boolean hide_filtered)
	{
		// The flag is inverted because the two methods name it opposite ways: hide_filtered true
		// means include_filtered false.
		return getWebPages(!hide_filtered);
	}

	public int getNumberPages()
	{
		synchronized (_lock)
		{
			return _pages.size();
		}
	}

	public WebPage getPage(int index)
	{
		synchronized (_lock)
		{
			// Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
			return _pages.get(index);
		}
	}

	@Override
	public int getCompositeSize()
	{
		return getNumberPages();
	}

	public iComposite childAt(int index)
	{
		return getPage(index);
	}

	@Override
	public Enumeration<WebPage> getChildren()
	{
		return Collections.enumeration(getWebPages());
	}

	public int indexOf(WebPage page)
	{
		synchronized (_lock)
		{
			return _pages.indexOf(page);
		}
	}

	/** Adds the page (a WebPage) at the end. */
	public void add(iComposite page)
	{
		// Appends by inserting at the current page count.
		add(page, getNumberPages());
	}

	/** Inserts the page (a WebPage) at the index among all pages. */
	@Override
	public void add(iComposite page, int index)
	{
		synchronized (_lock)
		{
			// A page of any other iComposite type fails here with a ClassCastException, before any
			// event is fired.
			_pages.add(index, (WebPage)page);
		}
		// Fired after the lock is released, so listeners can read the testcase without waiting on
		// it.
		fire(CompositeEvent.ADDED, page, index);
	}

	@Override
	public void remove(iComposite page)
	{
		int index;
		synchronized (_lock)
		{
			index = _pages.indexOf(page);
			// A page that is not in the list is ignored, and no event is fired.
			if (index < 0)
				return;
			_pages.remove(index);
		}
		fire(CompositeEvent.REMOVED, page, index);
	}

	/** Inserts the page at the index among all the pages, those filtered out too. */
	@Override
	public void storeElement(int index, iComposite page)
	{
		add(page, index);
	}

	@Override
	public void unstoreElement(iComposite page)
	{
		remove(page);
	}

	/** All transactions, page by page. */
	public List<HttpTransaction> getTransactions()
	{
		// Built from a copy of the pages: page order first, then each page's own transaction
		// order; each call walks all pages again.
		List<HttpTransaction> txns = new ArrayList<HttpTransaction>();
		for (WebPage page : getWebPages())
			txns.addAll(page.getTransactions());
		return txns;
	}

	public int getNumberTransactions()
	{
		return getTransactions().size();
	}

	public HttpTransaction findTransactionById(int id)
	{
		// Linear search; with duplicate ids the first in page order wins, and null comes back when
		// none matches.
		for (HttpTransaction txn : getTransactions())
			if (txn.getTransactionId() == id)
				return txn;
		return null;
	}

	/** The index of the page holding the transaction, or -1. */
	public int findContainingPageIndex(HttpTransaction txn)
	{
		List<WebPage> pages = getWebPages();
		for (int i = 0; i < pages.size(); i++)
			if (pages.get(i).getTransactions().contains(txn))
				return i;
		return -1;
	}

	/** The page's title, else "Page n". */
	public String getTitle(WebPage page)
	{
		String title = page.getTitle();
		if (title != null && title.length() > 0)
			return title;
		// Numbered from 1 by position, so the third page gets the Web_Page text and 3; a page not
		// in this testcase gets number 0.
		return TextFactory.getText("Web_Page") + " " + (indexOf(page) + 1);
	}

	/** The transaction's title, else its URL. */
	public String getTitle(HttpTransaction txn)
	{
		String title = txn.getTitle();
		if (title != null && title.length() > 0)
			return title;
		// Empty when the transaction has no request.
		return txn.getRequest() == null ? "" : txn.getRequest().getFullURL(txn.isSecure());
	}

	/** Bytes of recorded content: requests and responses. */
	public long getSize()
	{
		// Adds the serialized byte length of each request and response; a missing one adds
		// nothing.
		long size = 0;
		for (HttpTransaction txn : getTransactions())
		{
			if (txn.getRequest() != null)
				size += txn.getRequest().toBytes().length;
			if (txn.getResponse() != null)
				size += txn.getResponse().toBytes().length;
		}
		return size;
	}

	/** Hosts of all transactions, or (only_selected) of those not filtered out. */
	public Set<String> getRecordedHostnames(boolean only_selected)
	{
		// A sorted set, so each host appears once, in name order; transactions without a request
		// are skipped.
		Set<String> hosts = new TreeSet<String>();
		for (HttpTransaction txn : getTransactions())
			if (txn.getRequest() != null && !(only_selected && txn.getFilteredByHostname()))
				hosts.add(hostOf(txn));
		return hosts;
	}

	/** Marks the transactions to these hosts as filtered out of replays; all others are let in. */
	public void setFilteredHostnames(Set<String> hosts)
	{
		// Sets the flag both ways, so hosts missing from the set become unfiltered; transactions
		// without a request keep their flag.
		for (HttpTransaction txn : getTransactions())
			if (txn.getRequest() != null)
				txn.setFilteredByHostname(hosts.contains(hostOf(txn)));
		notifyObservers();
	}

	private static String hostOf(HttpTransaction txn)
	{
		// Parses the full URL, scheme chosen by isSecure, and keeps only its host.
		return new HttpUrl(txn.getRequest().getFullURL(txn.isSecure())).getHost();
	}

	/** Holds a testcase's previous pages so a content import can be undone. */
	public class ContentReplacementToken
	{
		ContentReplacementToken(List<WebPage> pages)
		{
			// The list is the snapshot from getWebPages, so later page changes do not alter it;
			// the page objects themselves are shared.
			_old_pages = pages;
		}

		public void undo()
		{
			// Puts the old pages back and notifies listeners; calling it again restores the same
			// pages again.
			replacePages(_old_pages);
		}

		private final List<WebPage> _old_pages;
	}

	/** Replaces the pages with (copies of) the other testcase's pages. */
	@SuppressWarnings("unchecked")
	public ContentReplacementToken importTransactions(HTTPTestCase source)
	{
		ContentReplacementToken token = new ContentReplacementToken(getWebPages());
		// The token is made first, so it holds the pages from before the import. The source pages
		// are copied by serialization, so later edits on either testcase do not reach the other.
		replacePages((List<WebPage>)copy(new ArrayList<WebPage>(source.getWebPages())));
		return token;
	}

	private void replacePages(List<WebPage> pages)
	{
		// Clears and refills under the lock, so readers see either the old list or the new one,
		// never a half-filled one.
		synchronized (_lock)
		{
			_pages.clear();
			_pages.addAll(pages);
		}
		// One CHANGED event for the whole replacement, not one per page.
		notifyObservers();
	}

	// ---- recording times

	public long getStartTime()
	{
		return _start_time;
	}

	public void setStartTime(long time)
	{
		_start_time = time;
	}

	public long getStopTime()
	{
		return _stop_time;
	}

	public void setStopTime(long time)
	{
		_stop_time = time;
	}

	/** Milliseconds from start to stop, 0 before it stops. */
	@Override
	public long getDuration()
	{
		// Start 1,000 and stop 4,500 give 3,500; while stop is 0 or not after start, the result is
		// 0.
		return _stop_time > _start_time ? _stop_time - _start_time : 0;
	}

	/** True while being recorded or replayed. */
	public boolean isActive()
	{
		return _active;
	}

	public void setActive(boolean active)
	{
		_active = active;
	}

	public boolean isConfigured()
	{
		return _configured;
	}

	public void setConfigured(boolean configured)
	{
		_configured = configured;
	}

	// ---- replays

	public List<HTTPTestCaseReplay> getReplays()
	{
		// The live list, not a copy; changes made through it do not notify listeners.
		return _replays;
	}

	public void setReplays(List<HTTPTestCaseReplay> replays)
	{
		// A copy, so later changes to the caller's list do not affect the testcase.
		_replays = new ArrayList<HTTPTestCaseReplay>(replays);
		notifyObservers();
	}

	/** Adds the replay, dropping the oldest ones beyond the retention limit. */
	public void addReplay(HTTPTestCaseReplay replay)
	{
		_replays.add(replay);
		int limit = getEffectiveReplayRetentionLimit();
		// A negative limit keeps all replays; any other limit keeps at least the newest one. With
		// limit 3 and a fourth replay added, the oldest, at index 0, is dropped; with limit 0, one
		// replay stays.
		while (limit >= 0 && _replays.size() > Math.max(limit, 1))
			_replays.remove(0);
		notifyObservers();
	}

	public void removeAllReplays()
	{
		_replays.clear();
		notifyObservers();
	}

	public int getNumberReplays()
	{
		return _replays.size();
	}

	public HTTPTestCaseReplay getReplay(int index)
	{
		return _replays.get(index);
	}

	public HTTPTestCaseReplay getReplay(String name)
	{
		// The first replay with that name wins; null when none has it.
		for (HTTPTestCaseReplay replay : _replays)
			if (replay.getName().equals(name))
				return replay;
		return null;
	}

	/** The replay whose own testcase is the one given, or null. */
	public HTTPTestCaseReplay getReplay(HTTPTestCase replay_testcase)
	{
		for (HTTPTestCaseReplay replay : _replays)
			if (replay.getTestcase() == replay_testcase)
				return replay;
		return null;
	}

	public HTTPTestCase getReplayTestcase(int index)
	{
		return getReplay(index).getTestcase();
	}

	/** True when the last replay ran through with no error other than warnings. */
	public boolean lastReplayIsSuccessful()
	{
		if (_replays.isEmpty())
			return false;
		// Only the newest replay counts; a transaction with no error, or with a warning-only
		// error, passes.
		for (HttpTransaction txn : _replays.get(_replays.size() - 1).getTestcase().getTransactions())
			if (txn.getError() != null && !txn.getError().isWarningOnly())
				return false;
		return true;
	}

	/** -1: the default limit from the settings. */
	public void setReplayRetentionLimit(int limit)
	{
		_replay_retention_limit = limit;
	}

	public int getEffectiveReplayRetentionLimit()
	{
		// Any negative stored value means the settings' default, read again on each call.
		return _replay_retention_limit >= 0 ? _replay_retention_limit : SystemProperties.getInstance().getDefaultReplayRententionLimit();
	}

	// ---- performance goals

	/** The goal of pages without their own; null when none is set. */
	public PageDurationGoal getDefaultDurationGoal()
	{
		return _default_page_goal;
	}

	public void setDefaultDurationGoal(PageDurationGoal goal)
	{
		_default_page_goal = goal;
	}

	/** The goal of transactions without their own; null when none is set. */
	public TransactionDurationGoal getDefaultTransactionDurationGoal()
	{
		return _default_txn_goal;
	}

	public void setTransactionDurationGoal(TransactionDurationGoal goal)
	{
		_default_txn_goal = goal;
	}

	// ---- replay settings

	public boolean isOverrideRestartPage()
	{
		return _override_restart_page;
	}

	public void setOverrideRestartPage(boolean override)
	{
		_override_restart_page = override;
	}

	public int getRestartPageIndex()
	{
		return _restart_page_index;
	}

	public void setRestartPageIndex(int index)
	{
		_restart_page_index = index;
	}

	public boolean isOverrideRuntoPage()
	{
		return _override_runto_page;
	}

	public void setOverrideRuntoPage(boolean override)
	{
		_override_runto_page = override;
	}

	public int getRuntoPageIndex()
	{
		return _runto_page_index;
	}

	public void setRuntoPageIndex(int index)
	{
		_runto_page_index = index;
	}

	public boolean isKeepUserStateAfterLoop()
	{
		return _keep_state_after_loop;
	}

	public void setKeepUserStateAfterLoop(boolean keep)
	{
		_keep_state_after_loop = keep;
	}

	public boolean isKeepUserStateAfterTestcase()
	{
		return _keep_state_after_testcase;
	}

	public void setKeepUserStateAfterTestcase(boolean keep)
	{
		_keep_state_after_testcase = keep;
	}

	public LoopExitCondition getLoopExitCondition()
	{
		return _loop_exit;
	}

	public void setLoopExitCondition(LoopExitCondition condition)
	{
		_loop_exit = condition;
	}

	public int getNumberConnectionsPerHost()
	{
		return _connections_per_host;
	}

	public void setNumberConnectionsPerHost(int connections)
	{
		_connections_per_host = connections;
	}

	public boolean useSpeculativeAuthentication()
	{
		return _speculative_auth;
	}

	public void setSpeculativeAuthentication(boolean speculative)
	{
		_speculative_auth = speculative;
	}

	public boolean useIdentitiesForProxies()
	{
		return _identities_for_proxies;
	}

	public void setUseIdentitiesForProxy(boolean use)
	{
		_identities_for_proxies = use;
	}

	/** The credentials for a realm (null: the testcase's own), or null. */
	public Identity getIdentity(String realm)
	{
		// A plain map lookup, so null is a realm key like any other.
		return _identities.get(realm);
	}

	public void setIdentity(String realm, Identity identity)
	{
		_identities.put(realm, identity);
	}

	public boolean getUseSNI()
	{
		return _use_sni;
	}

	public void setUseSNI(boolean use)
	{
		_use_sni = use;
	}

	public SslConnectionPreferences getSslConnectionPreferences()
	{
		return _ssl_preferences;
	}

	/** How the testcase's replays open SSL/TLS connections. */
	public static class SslConnectionPreferences implements Serializable
	{
		/** The initial SSL/TLS protocol (the SSLContext name; TLS unless chosen). */
		public String getProtocol()
		{
			// An unchosen protocol reads as TLS, so callers never get null.
			return _protocol == null ? "TLS" : _protocol;
		}

		public void setProtocol(String protocol)
		{
			_protocol = protocol;
		}

		private static final long serialVersionUID = 1L;

		private String _protocol;
	}

	/** The TCP receive buffer for replay connections; 0 for the system's. */
	public int getSocketReceiveBufferSize()
	{
		return _receive_buffer;
	}

	public void setSocketReceiveBufferSize(int size)
	{
		_receive_buffer = size;
	}

	@SuppressWarnings("rawtypes")
	public DataSource getDynaTraceVUPropertyHint()
	{
		return _dynatrace_hint;
	}

	@SuppressWarnings("rawtypes")
	public void setDynaTraceVUPropertyHint(DataSource source)
	{
		_dynatrace_hint = source;
		// Keeps the DynaTrace author in the author set in step with the hint: a source adds it,
		// null removes it.
		if (source == null)
			_authors.remove(AutomatedDataSourceAuthor.DynaTrace);
		else
			_authors.add(AutomatedDataSourceAuthor.DynaTrace);
	}

	/** True when that automatic author has configured this testcase. */
	public boolean hasDataSourceAuthor(AutomatedDataSourceAuthor author)
	{
		return _authors.contains(author);
	}

	// ---- configuration content

	/** Removes what configuration added: request data sources and automatic authors. */
	public void resetAllContent()
	{
		// Clears each transaction's request data source, then the authors and the hint, and marks
		// the testcase as not configured.
		for (HttpTransaction txn : getTransactions())
			txn.clearRequestDataSource();
		_authors.clear();
		_dynatrace_hint = null;
		_configured = false;
		notifyObservers();
	}

	/** Removes the content that needs the Pro edition: the automatic configurations. */
	public void downgradeToLite()
	{
		// Unlike resetAllContent, keeps the transactions' data sources and the configured flag.
		_authors.clear();
		_dynatrace_hint = null;
		notifyObservers();
	}

	/** Looks again whether the testcase holds content that needs the Pro edition. */
	public void scanForProContent()
	{
		// The flag changes only here; downgradeToLite and the hint setter leave it as it was until
		// this is called again.
		_pro_content = !_authors.isEmpty() || _dynatrace_hint != null;
	}

	public boolean getProContentSupport()
	{
		return _pro_content;
	}

	// ---- listeners

	@Override
	public void addCompositeListener(iCompositeListener listener)
	{
		// Adding the same listener twice has no effect, so it hears each event once.
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	@Override
	public void removeCompositeListener(iCompositeListener listener)
	{
		_listeners.remove(listener);
	}

	/** Tells the listeners that the testcase changed. */
	public void notifyObservers()
	{
		fire(CompositeEvent.CHANGED, this, null);
	}

	private void fire(int type, Object target, Integer index)
	{
		CompositeEvent event = new CompositeEvent(this, type, target, index);
		// The copy-on-write list lets a listener add or remove listeners during an event; such
		// changes apply from the next event on.
		for (iCompositeListener listener : _listeners)
			listener.compositeEventOccurred(event);
	}

	/** A full copy (by serialization), without listeners. */
	@Override
	public Object deepClone() throws CloneNotSupportedException
	{
		// The copy gets its own new lock, so locking one testcase never blocks the other.
		return copy(this);
	}

	static Object copy(Object o)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The output stream is closed before its bytes are read back, so everything written is
			// flushed into the array.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(o);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
			{
				return in.readObject();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			// Serialization failures become unchecked; any held object that cannot be serialized
			// makes the copy fail here.
			throw new IllegalStateException("copy failed: " + e, e);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Transient fields come back null, so the lock and the listener list are made anew before
		// the object is used.
		_lock = new Object();
		_listeners = new CopyOnWriteArrayList<iCompositeListener>();
	}

	private static final long serialVersionUID = 1L;

	private String _name;
	private final List<WebPage> _pages = new ArrayList<WebPage>();
	private List<HTTPTestCaseReplay> _replays = new ArrayList<HTTPTestCaseReplay>();
	private final ResourceMetadata _metadata = new ResourceMetadata(System.currentTimeMillis());
	private long _start_time;
	private long _stop_time;
	/**
	 * Not serialized, so a saved or copied testcase reads as inactive.
	 */
	private transient boolean _active;
	private boolean _configured;
	private int _replay_retention_limit = -1;
	private boolean _override_restart_page;
	private int _restart_page_index;
	private boolean _override_runto_page;
	private int _runto_page_index;
	private boolean _keep_state_after_loop;
	private boolean _keep_state_after_testcase;
	private LoopExitCondition _loop_exit = new FixedIterationLoopCondition(1);
	private int _connections_per_host = 4;
	private boolean _speculative_auth;
	private boolean _identities_for_proxies;
	private final Map<String, Identity> _identities = new HashMap<String, Identity>();
	private boolean _use_sni = true;
	private final SslConnectionPreferences _ssl_preferences = new SslConnectionPreferences();
	private int _receive_buffer;
	@SuppressWarnings("rawtypes")
	private DataSource _dynatrace_hint;
	private final Set<AutomatedDataSourceAuthor> _authors = new TreeSet<AutomatedDataSourceAuthor>();
	private boolean _pro_content;
	private PageDurationGoal _default_page_goal;
	private TransactionDurationGoal _default_txn_goal;
	/**
	 * Transient; readObject rebuilds it after deserialization.
	 */
	private transient Object _lock = new Object();
	private transient List<iCompositeListener> _listeners = new CopyOnWriteArrayList<iCompositeListener>();
}
