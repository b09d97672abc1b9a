/*
 * Runs a case-insensitive text search over recorded HTTP transactions and collects one readable
 * line per hit. The public search methods differ only in scope (a whole testcase, one page, or one
 * transaction of a page), and all go through start, which runs find on a daemon thread and hands
 * its result to the listener. find flattens the chosen pages into transactions paired with their
 * owning pages, then checks each transaction's enabled parts in a fixed order, reporting progress
 * after each transaction.
 */
package com.webperfcenter.trainer.model.search;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;

/**
 * Searches the transactions of a testcase, page or transaction for a text, in a background
 * thread, and lists where it was found: one line per place, "page / transaction: where".
 */
public class SearchResult
{
	public static void search(HTTPTestCase testcase, SearchSettings settings, SearchProgressListener listener)
	{
		start(testcase, testcase.getWebPages(), null, settings, listener);
	}

	public static void search(HTTPTestCase testcase, WebPage page, SearchSettings settings, SearchProgressListener listener)
	{
		start(testcase, Collections.singletonList(page), null, settings, listener);
	}

	public static void search(HTTPTestCase testcase, WebPage page, HttpTransaction txn, SearchSettings settings, SearchProgressListener listener)
	{
		start(testcase, Collections.singletonList(page), txn, settings, listener);
	}

	private static void start(final HTTPTestCase testcase, final List<WebPage> pages, final HttpTransaction only,
		final SearchSettings settings, final SearchProgressListener listener)
	{
		Thread thread = new Thread("Search")
		{
			@Override
			public void run()
			{
				// The listener hears progress and completion on this thread, not the caller's;
				// being a daemon, the thread doesn't keep the JVM running.
				listener.searchComplete(find(testcase, pages, only, settings, listener));
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	static SearchResult find(HTTPTestCase testcase, List<WebPage> pages, HttpTransaction only, SearchSettings settings,
		SearchProgressListener listener)
	{
		List<HttpTransaction> txns = new ArrayList<HttpTransaction>();
		// owners stays aligned with txns, so owners.get(i) is the page of txns.get(i) when the
		// line prefix is built.
		List<WebPage> owners = new ArrayList<WebPage>();
		for (WebPage page : pages)
			for (HttpTransaction txn : page.getTransactions())
				if (only == null || txn == only)
				{
					txns.add(txn);
					owners.add(page);
				}
		SearchResult result = new SearchResult();
		// Lowered once with Locale.ROOT, as contains lowers each searched text the same way, so
		// matching doesn't depend on the default locale.
		String text = settings._text.toLowerCase(Locale.ROOT);
		for (int i = 0; i < txns.size(); i++)
		{
			HttpTransaction txn = txns.get(i);
			// Each hit becomes page title, " / ", transaction title, ": " and the label of the
			// part, so one transaction can yield up to five lines.
			String where = testcase.getTitle(owners.get(i)) + " / " + testcase.getTitle(txn) + ": ";
			if (settings._search_urls && txn.getRequest() != null && contains(txn.getRequest().getFullURL(txn.isSecure()), text))
				result._lines.add(where + TextFactory.getText("Search.url"));
			if (settings._search_request_headers && txn.getRequest() != null && contains(headers(txn.getRequest()), text))
				result._lines.add(where + TextFactory.getText("Search.request_headers"));
			if (settings._search_request_body && txn.getRequest() != null && contains(body(txn.getRequest()), text))
				result._lines.add(where + TextFactory.getText("Search.request_content"));
			if (settings._search_response_headers && txn.getResponse() != null && contains(headers(txn.getResponse()), text))
				result._lines.add(where + TextFactory.getText("Search.response_headers"));
			if (settings._search_response_body && txn.getResponse() != null && contains(body(txn.getResponse()), text))
				result._lines.add(where + TextFactory.getText("Search.response_content"));
			// Called after every transaction with i+1 of the total: with 3 transactions the
			// listener gets 1/3, 2/3, 3/3; with none it gets no progress at all.
			listener.progressUpdate(i + 1, txns.size());
		}
		return result;
	}

	private static boolean contains(String where, String text)
	{
		return where.toLowerCase(Locale.ROOT).contains(text);
	}

	private static String headers(BaseMessage message)
	{
		// ISO-8859-1 maps every byte to exactly one char, so any header or body bytes decode
		// without error; a missing part is searched as empty.
		return message.getHeaders() == null ? "" : new String(message.getHeaders().peekBytes(), StandardCharsets.ISO_8859_1);
	}

	private static String body(BaseMessage message)
	{
		// Only the first getLength() bytes of the peeked array are decoded.
		return message.getBody() == null ? "" : new String(message.getBody().peekBytes(), 0, message.getBody().getLength(), StandardCharsets.ISO_8859_1);
	}

	/** The places found, one a line; a notice when there are none. */
	@Override
	public String toString()
	{
		return _lines.isEmpty() ? TextFactory.getText("Search.not_found") : String.join("\n", _lines);
	}

	private final List<String> _lines = new ArrayList<String>();
}
