/*
 * Drives a depth-first walk over one or more HTTP testcases. It calls the listener for each
 * testcase, then for each of its pages, then for each of that page's transactions. A completed
 * call follows each page's transactions and each testcase's pages.
 */
package com.webperfcenter.trainer.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/**
 * Walks testcases, their pages and transactions in order, telling a listener of each.
 */
public class TestCaseEnumerator
{
	public TestCaseEnumerator(HTTPTestCase testcase, HTTPTestCaseEnumerationListener listener)
	{
		this(Collections.singletonList(testcase), listener);
	}

	public TestCaseEnumerator(Collection<HTTPTestCase> testcases, HTTPTestCaseEnumerationListener listener)
	{
		// Copies the collection, so later additions to or removals from the caller's collection do
		// not change what enumerate visits.
		_testcases = new ArrayList<HTTPTestCase>(testcases);
		_listener = listener;
	}

	public static TestCaseEnumerator enumerateHTTPTestcase(Collection<HTTPTestCase> testcases, HTTPTestCaseEnumerationListener listener)
	{
		return new TestCaseEnumerator(testcases, listener);
	}

	public void enumerate()
	{
		// Each number is the index within its parent and restarts at zero: the first transaction
		// of a testcase's second page arrives as 0, and that page as 1.
		for (int t = 0; t < _testcases.size(); t++)
		{
			HTTPTestCase testcase = _testcases.get(t);
			_listener.testCase(testcase, t);
			List<WebPage> pages = testcase.getWebPages();
			for (int p = 0; p < pages.size(); p++)
			{
				WebPage page = pages.get(p);
				_listener.webPage(page, p);
				List<HttpTransaction> txns = page.getTransactions();
				for (int n = 0; n < txns.size(); n++)
					_listener.transaction(txns.get(n), n);
				_listener.webPageCompleted(page);
			}
			_listener.testCaseCompleted(testcase);
		}
	}

	private final List<HTTPTestCase> _testcases;
	private final HTTPTestCaseEnumerationListener _listener;
}
