/*
 * Forms the top of the URL grouping tree: it splits incoming transactions into an http or https
 * child and holds the grouping parameters that path groups consult. It also keeps the listener
 * array through which match groups report added and removed transactions and groups.
 * createSnapShot builds a complete tree by feeding every transaction of a test case, from its
 * start, through addTransaction.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.Assert;

public class UrlRootGroup extends UrlGroupContainer {

	private final UrlGroupingParameters _grouping_parameters;

	UrlRootGroup(UrlGroupingParameters groupingparams) {
		super(null,"Root");
		Assert.isNotNull(groupingparams);
		_grouping_parameters = groupingparams;
	}
	
	@Override protected String getChildName(HttpTransaction txn) {
		// The name is chosen from isSecure alone, so secure and plain transactions never share a
		// child.
		String protocol = "http"; // This group name is not a true URL element
		if (txn.isSecure())
			protocol = "https";
		return protocol;
	}
	
	@Override protected UrlGroup createChild(String name) {
		return new UrlProtocolGroup(this,name);
	}
	
	@Override public Collection<FieldFacade> getFields() { return Collections.emptySet(); }
	
	/**
	 * Starts an empty buffer; the root adds no text, so each descendant's assembleUrl appends its
	 * own part to this one.
	 */
	@Override protected StringBuilder assembleUrl() {
		return new StringBuilder(80);
	}
	
	public UrlGroupingParameters getGroupingParameters() { return _grouping_parameters; }
		
	/**
	 * Null listeners are rejected, so the fire methods can call each entry without checks.
	 */
	public void addGroupListener(UrlGroupListener listener) {
		if (listener == null) throw new NullPointerException("listener");
		_listeners = ArrayUtils.addTo(_listeners,listener);
	}
	
	public void removeGroupListener(UrlGroupListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners,listener);
	}
	
	void fireTransactionAdded(UrlMatchGroup parent, HttpTransaction txn) {
		for (UrlGroupListener listener : _listeners)
			listener.transactionAdded(parent,txn);
	}
		
	void fireGroupAdded(UrlGroup child) {
		for (UrlGroupListener listener : _listeners)
			listener.groupAdded(child);
	}
	
	void fireTransactionRemoved(UrlMatchGroup parent, HttpTransaction txn) {
		for (UrlGroupListener listener : _listeners)
			listener.transactionRemoved(parent,txn);
	}

	
	void fireGroupRemoved(UrlGroup child) {
		for (UrlGroupListener listener : _listeners)
			listener.groupRemoved(child);
	}
	
	
	/**
	 * Starts empty so the fire loops work before any listener is added.
	 */
	private UrlGroupListener[] _listeners = new UrlGroupListener[0];


	public static UrlRootGroup createSnapShot(HTTPTestCase testcase, UrlGroupingParameters params) {
		UrlRootGroup root = new UrlRootGroup(params);
		TransactionIterator ti = new TransactionIterator(testcase);
		ti.seekToBeginningOfTestcase();
		while (ti.next())
			root.addTransaction(ti.getTransaction());
		return root;
	}
}
