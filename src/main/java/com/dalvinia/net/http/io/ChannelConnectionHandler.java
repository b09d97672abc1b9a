/*
 * Base for one end of a proxied connection. It keeps a listener set and passes each transaction
 * step to every listener, naming this handler as the source.
 */
package com.dalvinia.net.http.io;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.util.Error;

/**
 * One connection that transactions go over, telling its transaction listeners of each step.
 */
public abstract class ChannelConnectionHandler
{
	public void addTransactionListener(TransactionListener listener)
	{
		// A listener that is already present is not added again, so it hears each event once.
		_listeners.addIfAbsent(listener);
	}

	public void removeTransactionListener(TransactionListener listener)
	{
		_listeners.remove(listener);
	}

	public void fireRequestStarted(HttpTransaction txn)
	{
		// Iterating the copy-on-write list walks a snapshot, so listeners added or removed during
		// a fire do not affect that fire.
		for (TransactionListener l : _listeners) l.requestStarted(txn, this);
	}

	public void fireRequestCompleted(HttpTransaction txn)
	{
		for (TransactionListener l : _listeners) l.requestCompleted(txn, this);
	}

	public void fireResponseStarted(HttpTransaction txn)
	{
		for (TransactionListener l : _listeners) l.responseStarted(txn, this);
	}

	public void fireResponseCompleted(HttpTransaction txn)
	{
		for (TransactionListener l : _listeners) l.responseCompleted(txn, this);
	}

	public void fireTransactionFailure(HttpTransaction txn, Error error)
	{
		for (TransactionListener l : _listeners) l.transactionFailure(txn, this, error);
	}

	private final CopyOnWriteArrayList<TransactionListener> _listeners = new CopyOnWriteArrayList<TransactionListener>();

	/**
	 * Returns the list itself, not a copy, so changes made through it change who is notified.
	 */
	List<TransactionListener> getTransactionListeners()
	{
		return _listeners;
	}
}
