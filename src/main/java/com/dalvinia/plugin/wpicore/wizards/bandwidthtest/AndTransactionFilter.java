/*
 * Filters HttpTransaction elements in a viewer by joining child TransactionFilter instances with a
 * logical AND. A transaction passes only if every child selects it, checked in the order the
 * children were added and stopping at the first rejection. With no children, every transaction
 * passes.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.jface.viewers.TypedViewerFilter;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;

class AndTransactionFilter extends TypedViewerFilter<HttpTransaction> implements TransactionFilter {

	public AndTransactionFilter() {
		super(HttpTransaction.class,true);
	}
	
	@Override
	protected boolean selectType(Viewer viewer, Object parentElement,
			HttpTransaction element) {
		// Viewer callbacks use the same test as direct callers.
		return select(element);
	}

	@Override
	public boolean select(HttpTransaction txn) {
		for (TransactionFilter filter : _filters)
			if (!filter.select(txn))
				return false;
		return true;
	}
	
	public List<TransactionFilter> getFilters() { return Collections.unmodifiableList(_filters); }
	
	public void addFilter(TransactionFilter filter) { Assert.isNotNull(filter); _filters.add(filter); }
	
	public void removeFilter(TransactionFilter filter) { _filters.remove(filter); }
	
	/**
	 * Duplicates are allowed, and removeFilter drops only the first equal entry.
	 */
	private final List<TransactionFilter> _filters=new LinkedList<TransactionFilter>();

}
