/*
 * Declares the callbacks of a nested walk: testCase and webPage open a level and each has a
 * matching completion call, while transaction has none because it is the innermost level.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/**
 * Visited by a TestCaseEnumerator: each testcase, its pages and their transactions, in order,
 * numbered from 0 within their parent.
 */
public interface HTTPTestCaseEnumerationListener
{
	void testCase(HTTPTestCase testcase, int number);

	void testCaseCompleted(HTTPTestCase testcase);

	void webPage(WebPage page, int number);

	void webPageCompleted(WebPage page);

	void transaction(HttpTransaction txn, int number);
}
