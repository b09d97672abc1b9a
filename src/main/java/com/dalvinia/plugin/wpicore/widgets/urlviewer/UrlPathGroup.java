/*
 * Represents one URL path segment in the grouping tree, identified by its segment index. A
 * transaction walks down from parent to child, one segment per level, until it reaches the group
 * whose index is the URL's last segment. There it is filed under a '?'-named query child when it
 * has a query and, depending on the root's grouping parameters, also among this group's own
 * matches. Removal and lookup follow the same route, and the URL text is rebuilt by appending each
 * segment's name to its parent's.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class UrlPathGroup extends UrlMatchGroup {

	private final int _path_segment;
	
	public UrlPathGroup(UrlGroup parent, String name, int path) {
		super(parent,name);
		_path_segment = path;
	}
	
	/**
	 * With a URL of 3 segments, the group at index 2 keeps the transaction, while the group at
	 * index 1 passes it to the child named by segment 2.
	 */
	@Override protected void addTransaction(HttpTransaction txn) {
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		if (url.getNumberPathSegments() - _path_segment == 1) {
			String query = url.getQuery();
			if (query != null) {
				getChild('?' + query).addTransaction(txn);
				// When paths do not match queries, a transaction with a query is kept only in its
				// query child.
				if (getRoot().getGroupingParameters().getPathsMatchQueries() == false)
					return;
			}
			super.addTransaction(txn);
		} else
			getChild(url.getPathSegment(_path_segment + 1)).addTransaction(txn);
	}
	
	@Override protected boolean removeTransaction(HttpTransaction txn) {
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		if (url.getNumberPathSegments() - _path_segment == 1) {
			String query = url.getQuery();
			boolean remove = false;
			if (query != null)
				remove = removeTransactionFromChild('?' + query, txn);
			// Tries the query child first, then this group's own matches.
			return remove || super.removeTransaction(txn);
		} else
			return removeTransactionFromChild(url.getPathSegment(_path_segment + 1), txn);
	}
	
	@Override public UrlMatchGroup findTransaction(HttpTransaction txn) {
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		if (url.getNumberPathSegments() - _path_segment == 1) {
			String query = url.getQuery();
			if (query != null) {
				// Reads the children map directly, so a missing query child just falls through to
				// this group's matches.
				UrlGroup querychild = _children.get('?' + query);
				if (querychild != null) {
					UrlMatchGroup matched = querychild.findTransaction(txn);
					if (matched != null)
						return matched;
				}
			}
			return super.findTransaction(txn);
		} else {
			UrlGroup nextpath = _children.get(url.getPathSegment(_path_segment + 1));
			if (nextpath==null)
				return null;
			else
				return nextpath.findTransaction(txn);
		}
	}
	
	@Override protected UrlGroup createChild(String name) {
		if (name.startsWith("?"))
			return new UrlQueryGroup(this,name);
		else
			return new UrlPathGroup(this,name,_path_segment+1);
	}

	@Override public Collection<FieldFacade> getFields() {
		Set<HttpTransaction> transactions = getGroupedTransactions();
		List<FieldFacade> results = new ArrayList<FieldFacade>(transactions.size());
		for (HttpTransaction txn : getGroupedTransactions()) {
			// Each transaction contributes the PATH list element at this group's index; the casts
			// assume PATHQUERY is a component field and PATH a list field.
			FieldFacade pathquery = new HttpRequestFieldFacade(txn).getUrl().getComponents().get("PATHQUERY");
			FieldFacade path = ((ComponentFieldFacade)pathquery).getComponents().get("PATH");
			List<? extends FieldFacade> pathelements = ((ListFieldFacade)path).getChildren();
			results.add(pathelements.get(_path_segment));
		}
		return results;
	}

	@Override protected StringBuilder assembleUrl() {
		UrlGroup parent = getParent();
		StringBuilder buf = parent.assembleUrl();
		String name = getName();
		// The slash goes only between two path segments: a parent path group that built .../a with
		// child b yields .../a/b, while a child named / is appended bare.
		if (parent instanceof UrlPathGroup && !"/".equals(name))
			buf.append('/');
		return buf.append(name);
	}
}
