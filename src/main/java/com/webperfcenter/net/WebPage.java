/*
 * Models one recorded page as an ordered list of HTTP transactions that is also a composite node
 * whose children are CompositeWrapper leaves. Every read and write of the list holds the lock from
 * getModificationLock, and getters return copies, so callers can iterate without holding it.
 * Structural changes fire ADDED or REMOVED after the lock is released, and title or delay changes
 * fire CHANGED with the page as the target. The transaction at index 0 is the page transaction
 * that supplies the title and URL.
 */
package com.webperfcenter.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.util.threads.UILockableObject;
import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.model.iFilteredComposite;
import com.webperfcenter.util.iTimeable;

/**
 * A page of a testcase: its page transaction (the first) and the transactions for the
 * resources it loads, with the think time before the next page.
 */
public class WebPage implements iFilteredComposite, UILockableObject, iTimeable, Serializable
{
	public WebPage(HttpTransaction page_transaction)
	{
		// Index 0 holds the page transaction; getPageTransaction, getTitle and getURL all read
		// that slot.
		_transactions.add(page_transaction);
	}

	public Object getModificationLock()
	{
		// Exposed so callers can hold it across several calls that must see one consistent list.
		return _lock;
	}

	/** The transaction that loads the page itself: the first one. */
	public HttpTransaction getPageTransaction()
	{
		synchronized (_lock)
		{
			// Null only once every transaction has been removed.
			return _transactions.isEmpty() ? null : _transactions.get(0);
		}
	}

	public List<HttpTransaction> getTransactions()
	{
		synchronized (_lock)
		{
			// Returns a copy, so callers can iterate or filter it outside the lock while other
			// threads change the page.
			return new ArrayList<HttpTransaction>(_transactions);
		}
	}

	/** With hide_filtered true, transactions filtered out by hostname are left out; false gives all. */
	public List<HttpTransaction> getTransactions(boolean hide_filtered)
	{
		List<HttpTransaction> txns = getTransactions();
		if (hide_filtered)
		{
			// Removing from the copy leaves the stored list untouched.
			txns.removeIf(HttpTransaction::getFilteredByHostname);
		}
		return txns;
	}

	public List<CompositeWrapper<HttpTransaction>> getAllElements(boolean hide_filtered)
	{
		return wrap(getTransactions(hide_filtered));
	}

	public HttpTransaction getTransaction(int index)
	{
		synchronized (_lock)
		{
			return _transactions.get(index);
		}
	}

	public int getCompositeSize()
	{
		synchronized (_lock)
		{
			return _transactions.size();
		}
	}

	/** The transactions, each wrapped. */
	public Enumeration<CompositeWrapper<HttpTransaction>> getChildren()
	{
		// Makes new wrappers on every call; they still equal earlier ones because CompositeWrapper
		// compares the wrapped transaction by identity.
		return Collections.enumeration(wrap(getTransactions()));
	}

	private static List<CompositeWrapper<HttpTransaction>> wrap(List<HttpTransaction> txns)
	{
		List<CompositeWrapper<HttpTransaction>> children = new ArrayList<CompositeWrapper<HttpTransaction>>();
		for (HttpTransaction txn : txns)
		{
			children.add(new CompositeWrapper<HttpTransaction>(txn));
		}
		return children;
	}

	/** Index of the transaction in this page, or -1. */
	public int findTransaction(HttpTransaction txn)
	{
		synchronized (_lock)
		{
			return _transactions.indexOf(txn);
		}
	}

	/** Index of the transaction with that test id, or -1. */
	public int findTransactionIndexByTestId(int id)
	{
		synchronized (_lock)
		{
			for (int i = 0; i < _transactions.size(); i++)
			{
				if (_transactions.get(i).getTransactionId() == id) return i;
			}
			return -1;
		}
	}

	/** Adds a transaction, wrapped in a CompositeWrapper, at the end. */
	public void add(iComposite element)
	{
		// Appends by inserting at the current size.
		add(element, getCompositeSize());
	}

	/** Inserts a transaction, wrapped in a CompositeWrapper, at the index. */
	public void add(iComposite element, int index)
	{
		// The element must be a CompositeWrapper of an HttpTransaction; any other composite fails
		// with ClassCastException in unwrap.
		HttpTransaction txn = unwrap(element);
		synchronized (_lock)
		{
			// List.add throws IndexOutOfBoundsException for an index below 0 or above the size,
			// before any event fires.
			_transactions.add(index, txn);
		}
		// Fired outside the lock, so a listener that calls back into the page does not run while
		// the lock is held; the event target is the element as given.
		fire(CompositeEvent.ADDED, element, index);
	}

	public void remove(iComposite element)
	{
		// The transaction is found by list indexOf; an element not in the page is ignored and
		// fires no event.
		int index = findTransaction(unwrap(element));
		if (index >= 0) remove(index);
	}

	/** Removes the transaction at index; returns it wrapped. */
	public iComposite remove(int index)
	{
		HttpTransaction txn;
		synchronized (_lock)
		{
			txn = _transactions.remove(index);
		}
		// A new wrapper is made for the event and the return value; it equals any earlier wrapper
		// of the same transaction.
		CompositeWrapper<HttpTransaction> removed = new CompositeWrapper<HttpTransaction>(txn);
		fire(CompositeEvent.REMOVED, removed, index);
		return removed;
	}

	/** Inserts at the index among all the transactions, those filtered out by hostname too. */
	public void storeElement(int index, iComposite element)
	{
		// Filtered-out transactions stay in the same list, so an index among all elements is an
		// ordinary list index.
		add(element, index);
	}

	public void unstoreElement(iComposite element)
	{
		remove(element);
	}

	@SuppressWarnings("unchecked")
	private static HttpTransaction unwrap(iComposite element)
	{
		return ((CompositeWrapper<HttpTransaction>)element).getWrappedObject();
	}

	/** The page title: the user's, else the page transaction's. */
	public String getTitle()
	{
		// An empty user title counts as unset and falls back to the page transaction's title.
		if (_user_title != null && _user_title.length() > 0) return _user_title;
		HttpTransaction txn = getPageTransaction();
		return txn == null ? null : txn.getTitle();
	}

	public String getName()
	{
		String title = getTitle();
		// Falls back from title to URL; both are null when the page has no transactions, or when
		// the page transaction has no title and no request.
		return title != null ? title : getURL();
	}

	public String getUserDefinedTitle()
	{
		return _user_title;
	}

	public void setUserDefinedTitle(String title)
	{
		_user_title = title;
		// The page itself is the target and no index applies.
		fire(CompositeEvent.CHANGED, this, null);
	}

	/** The full URL of the page transaction. */
	public String getURL()
	{
		HttpTransaction txn = getPageTransaction();
		return txn == null || txn.getRequest() == null ? null : txn.getRequest().getFullURL(txn.isSecure());
	}

	/** The think time after this page, in milliseconds. */
	public long getTimeDelay()
	{
		return _time_delay;
	}

	public void setTimeDelay(long ms)
	{
		_time_delay = ms;
		fire(CompositeEvent.CHANGED, this, null);
	}

	/** The page's own duration goal; null when it uses the testcase default. */
	public PageDurationGoal getPerformanceGoal()
	{
		return _duration_goal;
	}

	public void setPerformanceGoal(PageDurationGoal goal)
	{
		// Unlike the title and delay setters, the goal setters fire no event.
		_duration_goal = goal;
	}

	/** The page's failure-rate goal, or null. */
	public FailureRateGoal getFailureRateGoal()
	{
		return _failure_goal;
	}

	public void setFailureRateGoal(FailureRateGoal goal)
	{
		_failure_goal = goal;
	}

	/** The page's own goals (duration, failure rate) that are set. */
	public List<Object> getGoals()
	{
		List<Object> goals = new ArrayList<Object>();
		if (_duration_goal != null) goals.add(_duration_goal);
		if (_failure_goal != null) goals.add(_failure_goal);
		return goals;
	}

	/**
	 * Milliseconds from the first request's start to the last response's end; a transaction with
	 * no start time (one imported) is not counted.
	 */
	public long getDuration()
	{
		// start begins at Long.MAX_VALUE so that any real start time replaces it; it stays there
		// only when no transaction is counted.
		long start = Long.MAX_VALUE, end = 0;
		for (HttpTransaction txn : getTransactions())
		{
			HttpTransactionMetrics m = txn.getMetrics();
			if (m != null && m.getStartTime() != 0)
			{
				start = Math.min(start, m.getStartTime());
				// The end is the latest start-plus-duration: one transaction starting at 1000
				// lasting 300 and another at 1100 lasting 50 give 1300 - 1000 = 300.
				end = Math.max(end, m.getStartTime() + m.getDuration());
			}
		}
		// When nothing is counted the result is 0 rather than Long.MAX_VALUE subtracted from 0.
		return start == Long.MAX_VALUE ? 0 : end - start;
	}

	public void addCompositeListener(iCompositeListener listener)
	{
		// A listener is registered at most once, so attaching it twice does not double its events.
		if (!_listeners.contains(listener)) _listeners.add(listener);
	}

	public void removeCompositeListener(iCompositeListener listener)
	{
		_listeners.remove(listener);
	}

	private void fire(int type, Object target, Integer index)
	{
		CompositeEvent event = new CompositeEvent(this, type, target, index);
		// The copy-on-write list lets a listener add or remove listeners during delivery without
		// disturbing this loop.
		for (iCompositeListener listener : _listeners)
		{
			listener.compositeEventOccurred(event);
		}
	}

	@Override
	public String toString()
	{
		return String.valueOf(getName());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Transient fields come back null after deserialization, so the lock and the listener list
		// are rebuilt here; earlier listeners are not restored.
		_lock = new Object();
		_listeners = new CopyOnWriteArrayList<iCompositeListener>();
	}

	private final List<HttpTransaction> _transactions = new ArrayList<HttpTransaction>();
	private String _user_title;
	private long _time_delay;
	private PageDurationGoal _duration_goal;
	private FailureRateGoal _failure_goal;
	private transient Object _lock = new Object();
	private transient List<iCompositeListener> _listeners = new CopyOnWriteArrayList<iCompositeListener>();
	private static final long serialVersionUID = 1L;
}
