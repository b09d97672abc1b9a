/*
 * Keeps the transactions that end exactly at this tree node in an insertion-ordered list,
 * alongside whatever child groups the superclass holds. Adding or removing a match clears the
 * cached-image flag and notifies the root group's listeners, with this group passed as the parent.
 * The icon is derived lazily from the exact matches. The grouped-transaction set merges this
 * node's matches with those of every descendant.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public abstract class UrlMatchGroup extends UrlGroup {

	protected UrlMatchGroup(UrlGroup parent, String name, Map<String,UrlGroup> children) {
		super(parent,name,children);
	}
	
	public UrlMatchGroup(UrlGroup parent, String name) { super(parent, name); }
	
	@Override protected void addTransaction(HttpTransaction txn) { 
		_matches.add(txn);
		_image_set = false;
		getRoot().fireTransactionAdded(this, txn);
	}
	
	/**
	 * Returns false when the transaction is not held here; otherwise it reports whether the group
	 * now has neither children nor matches. Only the first equal entry is dropped, since the list
	 * accepts duplicates.
	 */
	@Override protected boolean removeTransaction(HttpTransaction txn) {
		if (_matches.remove(txn) == false)
			return false;

		_image_set = false;
		getRoot().fireTransactionRemoved(this, txn);
		return isEmpty();
	}
	
	/**
	 * Reports this group only for its own exact matches; children are not searched here.
	 */
	@Override public UrlMatchGroup findTransaction(HttpTransaction txn) {
		if (_matches.contains(txn))
			return this;
		else
			return null;
	}
	
	@Override public boolean isEmpty() { return super.isEmpty() && _matches.isEmpty(); }

	@Override public Set<HttpTransaction> getGroupedTransactions() {
		Set<HttpTransaction> transactions = new LinkedHashSet<HttpTransaction>(getExactMatches());
		for (UrlGroup child : getChildren())
			transactions.addAll(child.getGroupedTransactions());
		return transactions;
	}
	
	/**
	 * An icon is chosen only when every exact match maps to the same image name: names x, x, y end
	 * with null and no image. An empty group returns before setImage, so nothing is cached and the
	 * next call tries again.
	 */
	@Override public Image getImage() {
		if (!_image_set) {
			String imagename = null;
			if (_matches.isEmpty())
				return null; // Don't cache this

			Iterator<HttpTransaction> it = _matches.iterator();
			imagename = TransactionImageClassifier.getImageName(it.next());
			while (it.hasNext() && imagename != null) {
				String alternate = TransactionImageClassifier.getImageName(it.next());
				if (!imagename.equals(alternate))
					imagename = null;
			}
	
			Image img = null;
			if (imagename != null)
				img = WPImageCache.getInstance().getImage(imagename);
			setImage(img);
		}
		return super.getImage();
	}

	public Collection<HttpTransaction> getExactMatches() {
		return Collections.unmodifiableCollection(_matches);
	}
	@Override public String getUrl() {
		return assembleUrl().toString();
	}

	private final Collection<HttpTransaction> _matches = new LinkedList<HttpTransaction>();
}
