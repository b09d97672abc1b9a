/*
 * Fills a UrlRootGroup from test cases. It walks each test case's transactions from its beginning
 * and adds each to the root. The set of test cases it follows keeps a test case from being added
 * twice, and it decides what detachFrom may remove.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Display;

/**
 * Builds the group tree of a set of test cases on the UI thread of the given display. The tree
 * shows the test cases as they are when it is built; the viewer rebuilds it on refresh.
 */
class UrlGroupSynchronizer
{
	UrlGroupSynchronizer(Display display, UrlGroupingParameters params, Collection<HTTPTestCase> testcases)
	{
		// The root is made with the given grouping parameters before any transaction is added.
		_root = new UrlRootGroup(params);
		for (HTTPTestCase testcase : testcases)
			attachTo(testcase);
	}

	UrlRootGroup getRoot() { return _root; }

	private void attachTo(HTTPTestCase testcase)
	{
		// A test case that is already followed is skipped, so its transactions are never added
		// twice.
		if (!_testcases.add(testcase))
			return;
		TransactionIterator ti = new TransactionIterator(testcase);
		// Rewinds to the start, so every transaction of the test case is added.
		ti.seekToBeginningOfTestcase();
		while (ti.next())
			_root.addTransaction(ti.getTransaction());
	}

	/**
	 * Stops following the test case; with remove, its transactions are also taken out of the
	 * tree (listeners on the root are told).
	 */
	void detachFrom(HTTPTestCase testcase, boolean remove)
	{
		// Returns early when the test case was not followed, or when remove is false; in the
		// second case it is only forgotten.
		if (!_testcases.remove(testcase) || !remove)
			return;
		TransactionIterator ti = new TransactionIterator(testcase);
		ti.seekToBeginningOfTestcase();
		while (ti.next())
			_root.removeTransaction(ti.getTransaction());
	}

	private final UrlRootGroup _root;
	/**
	 * Insertion order is kept, and duplicates are rejected by add and remove.
	 */
	private final Set<HTTPTestCase> _testcases = new LinkedHashSet<HTTPTestCase>();
}
