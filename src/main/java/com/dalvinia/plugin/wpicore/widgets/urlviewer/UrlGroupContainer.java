/*
 * Groups transactions by a child name and holds none itself. Adding, removing and finding each
 * compute the child name and pass the call to that child. A subclass decides the name with
 * getChildName and the child type with createChild.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Group that holds no transactions itself: each transaction goes to the child named by
 * {@link #getChildName(HttpTransaction)}.
 */
public abstract class UrlGroupContainer extends UrlGroup
{
	protected UrlGroupContainer(UrlGroup parent, String name)
	{
		super(parent, name);
	}

	/** The name of the child that aggregates the transaction */
	protected abstract String getChildName(HttpTransaction txn);

	@Override
	protected void addTransaction(HttpTransaction txn)
	{
		// Adding goes through getChild, unlike findTransaction below.
		getChild(getChildName(txn)).addTransaction(txn);
	}

	@Override
	protected boolean removeTransaction(HttpTransaction txn)
	{
		// Removal is passed to the named child; the result says whether a transaction was removed.
		return removeTransactionFromChild(getChildName(txn), txn);
	}

	@Override
	public UrlMatchGroup findTransaction(HttpTransaction txn)
	{
		// Looks up existing children only, so searching never adds groups.
		UrlGroup child = _children.get(getChildName(txn));
		return child == null ? null : child.findTransaction(txn);
	}

	@Override
	public String getUrl()
	{
		// The URL is built up from the parent chain through assembleUrl.
		return assembleUrl().toString();
	}
}
