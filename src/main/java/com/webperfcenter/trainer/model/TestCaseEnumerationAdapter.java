/*
 * Gives every listener callback an empty body, so a subclass overrides only the testcase, page or
 * transaction events it needs and ignores the rest.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;

/**
 * An enumeration listener that ignores everything; override what is needed.
 */
public abstract class TestCaseEnumerationAdapter implements HTTPTestCaseEnumerationListener
{
	public void testCase(HTTPTestCase testcase, int number)
	{
	}

	public void testCaseCompleted(HTTPTestCase testcase)
	{
	}

	public void webPage(WebPage page, int number)
	{
	}

	public void webPageCompleted(WebPage page)
	{
	}

	public void transaction(HttpTransaction txn, int number)
	{
	}
}
