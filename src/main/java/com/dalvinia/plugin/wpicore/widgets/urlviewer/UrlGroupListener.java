/*
 * Callbacks about a group tree: transactions added to or removed from a match group, and groups
 * added or removed.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;

/** Told by a {@link UrlRootGroup} of groups and transactions added to or removed from its tree. */
public interface UrlGroupListener
{
	void transactionAdded(UrlMatchGroup parent, HttpTransaction txn);

	void transactionRemoved(UrlMatchGroup parent, HttpTransaction txn);

	void groupAdded(UrlGroup child);

	void groupRemoved(UrlGroup child);
}
