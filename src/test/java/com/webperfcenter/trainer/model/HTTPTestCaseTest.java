/*
 * Tests HTTPTestCase: composite listener events, replay retention, importing and undoing content,
 * deep cloning, hostname filtering, and enumeration order. txn builds a GET transaction with a
 * Host header and a new id from a static counter. testcase builds a test case with one page per
 * host, each requesting "/" plus the case name. TestPlanTest reuses testcase to get non-empty test
 * cases.
 */
package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.net.WebPage;

class HTTPTestCaseTest
{
	/**
	 * The counter is static and never reset, so ids start at 1 and stay unique across every test
	 * run in the same JVM.
	 */
	private static int _ids;

	static HttpTransaction txn(String host, String path)
	{
		HeaderSet headers = new HeaderSet();
		headers.addHeader(HeaderID.HOST, host);
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(new HttpRequest(new RequestLine(HttpRequestMethod.GET, new HttpUrl(path), HttpVersion.V11), headers,
			new MessageBody(new byte[0])));
		txn.setTransactionId(++_ids);
		return txn;
	}

	static HTTPTestCase testcase(String name, String... hosts)
	{
		HTTPTestCase tc = new HTTPTestCase(name);
		for (String host : hosts)
			tc.add(new WebPage(txn(host, "/" + name)));
		return tc;
	}

	@Test
	void listenersHearPagesAddedRemovedAndChanges()
	{
		HTTPTestCase tc = testcase("tc", "a.test");
		final List<String> heard = new ArrayList<String>();
		iCompositeListener listener = new iCompositeListener()
		{
			public void compositeEventOccurred(CompositeEvent event)
			{
				heard.add(event.getEventType() + "@" + event.getIndex());
			}
		};
		tc.addCompositeListener(listener);
		WebPage page = new WebPage(txn("b.test", "/"));
		tc.add(page, 0);
		tc.remove(page);
		tc.notifyObservers();
		tc.removeCompositeListener(listener);
		tc.add(page);
		// Each entry is event type @ index: adding at 0 gives type 0, removing gives type 1, and
		// notifyObservers gives type 4 with no index. The add after removeCompositeListener is not
		// heard.
		assertEquals(Arrays.asList("0@0", "1@0", "4@null"), heard);
		// Two pages remain: the original a.test page and the page added again after the listener
		// was removed.
		assertEquals(2, tc.getNumberPages());
	}

	@Test
	void replaysAreKeptUpToTheRetentionLimit()
	{
		HTTPTestCase tc = testcase("tc", "a.test");
		tc.setReplayRetentionLimit(2);
		for (int i = 0; i < 3; i++)
			tc.addReplay(new HTTPTestCaseReplay(tc, testcase("replay" + i, "a.test"), new Date()));
		// With a limit of 2, adding a third replay drops the oldest one, so replay0 is gone and
		// index 0 holds replay1.
		assertEquals(2, tc.getNumberReplays());
		assertEquals("replay1", tc.getReplay(0).getName());
		HTTPTestCase replaytc = tc.getReplayTestcase(1);
		// Looking up a replay by its test case finds the same object as looking it up by index.
		assertSame(tc.getReplay(1), tc.getReplay(replaytc));
		assertSame(tc, tc.getReplay("replay2").getParent());
		assertTrue(tc.lastReplayIsSuccessful());
	}

	@Test
	void importedContentCanBeUndoneAndCloneIsIndependent() throws CloneNotSupportedException
	{
		HTTPTestCase tc = testcase("tc", "a.test", "b.test");
		HTTPTestCase other = testcase("other", "c.test");
		// The import replaces the two pages with copies of the other case's one page; the returned
		// token restores the earlier content.
		HTTPTestCase.ContentReplacementToken token = tc.importTransactions(other);
		assertEquals(1, tc.getNumberPages());
		assertNotSame(other.getPage(0), tc.getPage(0));
		token.undo();
		assertEquals(2, tc.getNumberPages());

		// Removing a page from the deep clone leaves the original's two pages intact, while the
		// clone keeps the same transaction ids.
		HTTPTestCase copy = (HTTPTestCase)tc.deepClone();
		copy.remove(copy.getPage(0));
		assertEquals(2, tc.getNumberPages());
		assertEquals(tc.getTransactions().get(1).getTransactionId(), copy.findTransactionById(tc.getTransactions().get(1).getTransactionId()).getTransactionId());
		// The second transaction belongs to the page at index 1.
		assertEquals(1, tc.findContainingPageIndex(tc.getTransactions().get(1)));
	}

	@Test
	void filteredHostnamesLeavePagesOut()
	{
		HTTPTestCase tc = testcase("tc", "a.test", "ads.test");
		tc.setFilteredHostnames(new HashSet<String>(Collections.singleton("ads.test")));
		// For getRecordedHostnames, true leaves out filtered hosts; for getWebPages below, true
		// includes pages for filtered hosts.
		assertEquals(new HashSet<String>(Arrays.asList("a.test", "ads.test")), tc.getRecordedHostnames(false));
		assertEquals(Collections.singleton("a.test"), tc.getRecordedHostnames(true));
		assertEquals(1, tc.getWebPages(false).size());
		assertEquals(2, tc.getWebPages(true).size());
	}

	@Test
	void enumeratorVisitsPagesAndTransactionsInOrder()
	{
		HTTPTestCase tc = testcase("tc", "a.test", "b.test");
		final StringBuilder order = new StringBuilder();
		new TestCaseEnumerator(tc, new TestCaseEnumerationAdapter()
		{
			@Override
			public void webPage(WebPage page, int number)
			{
				order.append("p" + number);
			}

			@Override
			public void transaction(HttpTransaction txn, int number)
			{
				order.append("t" + number);
			}

			@Override
			public void testCaseCompleted(HTTPTestCase testcase)
			{
				order.append("!");
			}
		}).enumerate();
		// Page numbers run across the whole test case, transaction numbers restart at 0 in each
		// page, and completion is reported last.
		assertEquals("p0t0p1t0!", order.toString());
	}
}
