/*
 * Tracks an in-flight transaction as a row. It captures the full URL at creation and times the
 * transaction from creation until dispose. Later, getDurationMs returns that fixed span. Its
 * fields are volatile, so one thread can dispose while another reads.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ServerConnectionHandler;

/**
 * Placeholder row for a transaction whose request has started during a replay but whose response
 * has not completed. Its duration runs from creation until {@link #dispose()}.
 */
public class PendingTransactionElement
{
	public PendingTransactionElement(HttpTransaction txn, ServerConnectionHandler handler)
	{
		// Only the URL is kept from the transaction; it is fixed at creation.
		_url = txn.getRequest().getFullURL(txn.isSecure());
	}

	public String getUrl() { return _url; }

	/** The last path element of the URL, without its query */
	public String getTitle()
	{
		String path = _url;
		// Cuts the query first, so a '/' inside it cannot be taken for a path slash.
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		int slash = path.lastIndexOf('/', path.length() - 2);
		return (slash >= 0 && slash < path.length() - 1) ? path.substring(slash + 1) : path;
	}

	/** Milliseconds from the start of the request until now, or until disposal */
	public long getDurationMs()
	{
		// While active, the result keeps growing; after dispose it stays fixed at _end - _start.
		long end = _active ? System.currentTimeMillis() : _end;
		return end - _start;
	}

	public boolean isActive() { return _active; }

	/** Stops the clock: the transaction has finished or was abandoned */
	public void dispose()
	{
		// Later calls return early, so the first dispose fixes the end time.
		if (!_active)
			return;
		// _end is written before the volatile _active turns false, so a reader that sees the
		// element inactive also sees the end time.
		_end = System.currentTimeMillis();
		_active = false;
	}

	private final String _url;
	private final long _start = System.currentTimeMillis();
	private volatile long _end;
	private volatile boolean _active = true;
}
