package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.model.CompositeEvent;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iCompositeListener;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.trainer.recorder.HttpTypeClassifier;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.URLDecoder;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A ContentRequestIntercept implementation that attempts to resolve
 * the URL from the current instance of the selected transaction.
 *
 */
public class InstanceContentRequestIntercept implements ContentRequestIntercept
{
	public InstanceContentRequestIntercept()
	{
	}

	@Override
	public ContentRequestInterceptMatch findTransaction(UrlParser url, LazyContentIntercept intercept) {
		// Both fields are volatile and are read once here, so a single search uses one consistent
		// snapshot.
		return findResponse(url, _selection, _show_hidden_resources, intercept);
	}

	/**
	 * Resolves the requested URL against the list of captured responses.
	 * <p>
	 * The selected page and the pages before it are searched first, most
	 * recent first, then the pages after it. When hidden resources are shown,
	 * the origin testcase is searched as well. If nothing is found, a lazy
	 * intercept may be registered on the live testcase.
	 *
	 * @param url  the resolved url (must not be null)
	 * @param selection  the current selection, or null if none
	 * @param showhidden  if true, resources created dynamically
	 * (such as JavaScript created image objects) are also returned
	 * @param intercept  the lazy intercept to register, or null
	 * @return the resource that corresponds to the given URL, or null
	 *         if not found
	 */
	private static ContentRequestInterceptMatch findResponse(
			UrlParser url, iTransactionSelection selection, boolean showhidden, LazyContentIntercept intercept)
	{
		if (selection == null) return null;

		HttpTransaction selected_txn = selection.getTransaction();
		if (selected_txn == null) return null;

		// no need to search if the selection is the requested URL
		if (matchRequest(url, selection.getRequest(), selected_txn.isSecure()))
			return new SelectionMatch(selection);

		// The replay testcase is searched first when present. The root testcase is only reached
		// through the origin search below.
		HTTPTestCase testcase = selection.getRootOrReplayTestcase();

		// without a testcase there is nothing to search
		if (testcase == null) return null;
		
		WebPage startpage = selection.getWebPage();

		if (startpage == null) return null;

		TransactionSearcher direct_search = new TransactionSearcher(
				testcase, startpage, url, showhidden);
		HttpTransaction txn = direct_search.search();
		if (txn != null)
			return new TransactionMatch(txn);

		// Instance requests for composites may be for dynamic resources
		// that weren't requested in the replay. Search the original
		// clip, and choose matching transactions that were filtered out
		// because they didn't request from the same server.

		if (showhidden) {
			TransactionSearcher origin_search =
				direct_search.createOriginSearcher(selection);
			if (origin_search != null) {
				txn = origin_search.search();
				// From the origin testcase, only transactions marked as filtered by hostname are
				// accepted.
				if (txn != null && txn.getFilteredByHostname()) {
					return new TransactionMatch(txn);
				}
			}
		}

		if (intercept != null) {
			// A lazy intercept is registered only when both searches find nothing. It watches the
			// start page at the index the direct search resolved.
			registerLazyIntercept(url, testcase, startpage,
					direct_search.getPageIndex(), intercept);
		}

		return null;
	}

	/**
	 * Search the testcase at different starting locations.
	 */
	static class TransactionSearcher
	{
		TransactionSearcher(HTTPTestCase testcase, WebPage startpage,
				UrlParser parser, boolean search_hidden)
		{
			_testcase = testcase;
			_url = parser;
			_search_hidden_txns = search_hidden;
			initPages();
			// The index is -1 when the start page is not in the testcase's page list.
			if (_pages != null) {
				_selected_page = _pages.indexOf(startpage);
			} else {
				_selected_page = -1;
			}
		}

		/**
		 * Creates a TransactionSearcher with a different testcase but the
		 * URL, hidden-resource setting and page index of the original
		 * TransactionSearcher.
		 *
		 * @param searcher  the original TransactionSearcher object
		 * @param testcase  the replacement testcase object
		 */
		private TransactionSearcher(TransactionSearcher searcher, HTTPTestCase testcase)
		{
			_testcase = testcase;
			_url = searcher._url;
			_search_hidden_txns = searcher._search_hidden_txns;
			// The page list is not copied. search() loads it from the new testcase, so the copied
			// index is applied to that testcase's list.
			_selected_page = searcher._selected_page;
		}

		/**
		 * Returns the index that this object will use to search pages.
		 *
		 * @return the starting index for page searches
		 */
		public int getPageIndex() {
			return _selected_page;
		}

		/**
		 * Creates a TransactionSearcher whose testcase matches the origin of the
		 * testcase in the given ContentView.
		 *
		 * @param selection  the current content view selection
		 * @return a search-ready TransactionSearcher if the origin testcase
		 *         is available; null, otherwise
		 */
		TransactionSearcher createOriginSearcher(iTransactionSelection selection)
		{
			HTTPTestCase origin = selection.getRootTestcase();
			// Returns null when there is no origin or it is the testcase already searched.
			if (origin != null && origin != _testcase)
				return new TransactionSearcher(this, origin);
			else
				return null;
		}

		private void initPages() {
			if (_pages == null && _testcase != null)
				_pages = _testcase.getWebPages(_search_hidden_txns);
		}

		public HttpTransaction search()
		{
			initPages();
			if (_pages == null) return null;
			if (!Utils.checkBoundries(0, _selected_page, _pages.size()))
				return null;
			HttpTransaction found = null;
			// Starting the iterator one past the selected page makes previous() return the
			// selected page first. With the selected page at 2, pages are visited as 2, 1, 0.
			ListIterator<WebPage> li = _pages.listIterator(_selected_page + 1);
			while (li.hasPrevious()) {
				try {
					HttpTransaction txn = findUrlInPage(_url, li.previous(), _search_hidden_txns);
					if (txn == null) continue;
					found = txn;
					// A preferred match ends the search at once. Otherwise the match kept is from
					// the earliest page: with non-preferred matches on pages 2 and 0, the page 0
					// match is returned.
					if (isPreferredContent(found))
						return found;
				} catch (ConcurrentModificationException cme) {
					// A concurrent change to the pages ends the search with what was found so far.
					return found;
				}
			}

			if (found != null)
				return found;

			// no match at or before the selected page; search the pages after it

			li = _pages.listIterator(_selected_page + 1);
			while (li.hasNext()) {
				try {
					found = findUrlInPage(_url, li.next(), _search_hidden_txns);
					if (found != null)
						return found;
				} catch (ConcurrentModificationException cme) {
					return found;
				}
			}
			return found;
		}

		private final HTTPTestCase _testcase;
		private final int _selected_page;
		private List<WebPage> _pages;
		private final UrlParser _url;
		private final boolean _search_hidden_txns;
	}

	/**
	 * Configures the live testcase to watch for the requested URL if the
	 * given web page has not been destroyed (that is, if replay is still
	 * at or before the page with the given index).
	 *
	 * @param url  the request URL to search for
	 * @param testcase  the target live testcase object
	 * @param page  the current page
	 * @param pageindex  the index of the target page
	 * @return if the intercept was configured
	 */
	private static boolean registerLazyIntercept(UrlParser url,
			HTTPTestCase testcase, WebPage page, int pageindex,
			LazyContentIntercept intercept)
	{
		// Waiting only makes sense when the current process is a TestcaseFactory still producing
		// the searched testcase.
		Object proc = AppStateMonitor.getInstance().getState().getProcess();
		if (!(proc instanceof TestcaseFactory))
			return false;

        TestcaseFactory factory = (TestcaseFactory )proc;
        if (testcase != factory.getCurrentTestcase())
        	return false;
        // A replayer whose last completed page is at or past this index adds no more transactions
        // there. With 3 completed and an index of 3, nothing is registered.
        if ((factory instanceof Replayer) &&
        		((Replayer )factory).getLastCompletedPage() >= pageindex)
        	return false;

        // hook up the listeners so they start collecting events
        LazyContentInstanceInterceptor interceptor =
        	new LazyContentInstanceInterceptor(url, page, factory, intercept);
        // createCallback may return null; then no listeners are attached.
        if (interceptor._callback != null) {
        	interceptor.activate();
        	return true;
        } else
        	return false;
	}

	/**
	 * Keeps checking for a URL until it is found or the
	 * TestcaseFactory starts or completes a testcase.
	 */
	static class LazyContentInstanceInterceptor
		implements LazyContentInterceptor, TestcaseFactoryListener,
		iCompositeListener
	{
		public LazyContentInstanceInterceptor(UrlParser url, WebPage page,
				TestcaseFactory factory, LazyContentIntercept intercept) {
			_url = url;
			_page = page;
			_factory = factory;
			_callback = intercept.createCallback(this);
		}

		@Override
		public void cancel() {
			// The flag is cleared before the listeners are removed, so events already in flight
			// are ignored.
			_is_listening.set(false);
			_factory.removeFactoryListener(this);
			_page.removeCompositeListener(this);
		}

		void activate() {
			// The flag is set before the listeners are added, so an event arriving during
			// registration is not dropped.
			_is_listening.set(true);
			_factory.addFactoryListener(this);
			_page.addCompositeListener(this);
		}

		// from TestcaseFactoryListener
		@Override
		public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase) {
			// A new testcase starting ends the wait the same way completion does.
			testcaseCompleted(factory, null);
		}

		// from TestcaseFactoryListener
		@Override
		public void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase) {
			// The compareAndSet lets exactly one of contentNotFound and contentFound fire, even
			// when events race on different threads.
			if (_factory == factory && _is_listening.compareAndSet(true, false)) {
				_callback.contentNotFound();
				_callback.dispose();
				cancel();
			}
		}

		// from iCompositeListener
		@Override
		public void compositeEventOccurred(CompositeEvent event) {
			if (event.getSource() != _page) return;
			switch (event.getEventType()) {
				// Types 0 and 1 carry a single transaction wrapper as target; type 4 rescans the
				// whole page, hidden transactions included.
				case 0:
				case 1:
					@SuppressWarnings("unchecked")
					HttpTransaction txn = ((CompositeWrapper<HttpTransaction> )
							event.getTarget()).getWrappedObject();
					if (matchTransaction(_url, txn))
						fireTransactionFound(txn);
					break;
				
				case 4:
					txn = findUrlInPage(_url, _page, true);
					if (txn != null)
						fireTransactionFound(txn);
					break;
			}
		}

		private void fireTransactionFound(HttpTransaction txn)
		{
			if (!_is_listening.compareAndSet(true, false)) return;

			_callback.contentFound(txn);
			_callback.dispose();
			cancel();
		}

		private final UrlParser _url;
		private final WebPage _page;
		final LazyContentInterceptCallback _callback;
		private final TestcaseFactory _factory;
		private final AtomicBoolean _is_listening = new AtomicBoolean(false);
	}

	/**
	 * @param parser  the parsed URL in the context of the captured page
	 * @param txn  a completed HTTP transaction object for a page component
	 * @return if this is the transaction for the request
	 */
	static boolean matchTransaction(UrlParser parser, HttpTransaction txn) {
		return matchRequest(parser, txn.getRequest(), txn.isSecure());
	}

	static boolean matchRequest(UrlParser parser, HttpRequest request, boolean secure)
	{
        HttpUrl url = request.getRequestLine().getUrl();
		String hostport = url.getHostPort();
		// When the request line has no host and port, the Host header supplies them.
		if (hostport == null)
			hostport = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		try {
			// Protocol, host, port, path and query must all match. A RuntimeException from
			// parsing, such as for a missing host, counts as no match.
			return (secure ? "https" : "http").equals(parser.getProtocol()) &&
				HostHeaderParser.getHost(hostport).equals(parser.getHost()) &&
				HostHeaderParser.getPort(hostport, secure) == parser.getPort() &&
					   matchUrl(parser, url);
		} catch (RuntimeException re) {
			// a parsing failure is logged and treated as no match
			Debug.log.out("InstanceContentRequestIntercept.matchRequest() unable to compare " +
					url + " and " + parser);
			return false;
		}
	}

	/**
	 * Determines whether the given resource URL matches the given
	 * parsed URL, comparing path segments and query parameters.
	 *
	 * @param parser  the parsed URL in the context of the captured page
	 * @param url  the resolved URL, as known from the content of the page
	 * @return if the given URL is a match for the target
	 */
	static boolean matchUrl(UrlParser parser, HttpUrl url)
	{
		HttpUrl parser_url = parser.asHttpUrl();

		// Counts are compared first so the index loops below stay in range for both URLs.
		int path_segments = parser_url.getNumberPathSegments();
		if (path_segments != url.getNumberPathSegments()) {
			return false;
		}

		int query_parameters = parser_url.getNumberQueryParameters();
		if (query_parameters != url.getNumberQueryParameters()) {
			return false;
		}

		for (int segment=0 ; segment<path_segments ; ++segment) {
			if (!compareEncodedRegions(parser_url.getPathSegment(segment),
					url.getPathSegment(segment)))
			{
				return false;
			}
		}

		for (int query=0 ; query<query_parameters ; ++query) {
			// Parameters are compared by position: "a=1&b=2" does not match "b=2&a=1", and a bare
			// parameter never matches a name=value pair.
			boolean namevalue = parser_url.isQueryParameterNameValuePair(query);
			if (namevalue != url.isQueryParameterNameValuePair(query))
				return false;

			if (namevalue) {
				if (!compareEncodedRegions(parser_url.getQueryParameterName(query),
						url.getQueryParameterName(query)) ||
							!compareEncodedRegions(parser_url.getQueryParameterValue(query),
									url.getQueryParameterValue(query)))
				{
					return false;
				}
			} else {
				if (!compareEncodedRegions(parser_url.getQueryParameter(query),
						url.getQueryParameter(query)))
				{
					return false;
				}
			}
		}

		return true;
	}

	private static boolean compareEncodedRegions(final String a, final String b)
	{
		// There are two encoding interpretations to consider in the
		// URL-matching problem
		//  (1) the strictest is to consider strings the same only when
		//      they match byte-for-byte
		//  (2) to overlook encoding discrepencies and allow things such as
		//      "~p" to match "%7Ep"
		// The second is attempted here. Failing that the strictest is
		// attempted.

		try {
			return StringUtils.sequenceEquals(URLDecoder.decodeSequence(a),
					URLDecoder.decodeSequence(b));
		} catch (IllegalArgumentException iae) {
			return a.equals(b); // old fashion way
		}
	}

	/**
	 * Returns the transaction that most closely matches the given URL.
	 *
	 * @param parser  the parsed URL
	 * @param page  the context object
	 * @param showhidden  if false, ignored any dynamically filtered responses
	 * @return null is no transaction matches the URL in this page
	 */
	static HttpTransaction findUrlInPage(UrlParser parser, WebPage page, boolean showhidden)
	{
		HttpTransaction found = null;
		// The flag passed is the inverse of showhidden.
		for (HttpTransaction txn : page.getTransactions(!showhidden)) {
			try {
				if (matchTransaction(parser, txn)) {
					found = txn;
					// A preferred match stops the scan; otherwise the last match in the page is
					// returned.
					if (isPreferredContent(found))
						break;
				}
			} catch (ConcurrentModificationException cme) {
				break; // this page has changed
			}
		}

		return found;
	}

	static boolean isPreferredContent(HttpTransaction txn)
	{
		HttpResponse response = txn.getResponse();
		MessageBody body = response.getBody();
		// Never preferred: responses without a body, with a Location header, with status 401 or
		// 407, or classified as 300.
		if (body == null || body.peekBytes() == null) return false;
		// These are clearly not preferred (it has a redirection status code or
		// location header).
		if (response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0)
			return false;
		switch (response.getStatusLine().getStatusCode()) {
			case 401:
			case 407:
				return false;
		}
		if (HttpTypeClassifier.getResponseType(response) == 300) {
			return false;
		}
		return true;
	}

	public void setSelection(iTransactionSelection selection) {
		_selection = selection;
	}

	public iTransactionSelection getSelection() {
		return _selection;
	}

	/**
	 * In some circumstances it is preferable to show hidden content, such as
	 * dynamic resources that were not actually returned from the server.
	 *
	 * @param showhidden  when true, hidden resources are displayed, otherwise
	 * an empty content view is shown when this resource was not returned by
	 * a server
	 */
	public void setShowHiddenResources(boolean showhidden) {
		_show_hidden_resources = showhidden;
	}

	private volatile iTransactionSelection _selection = null;
	/**
	 * Hidden resources are included unless turned off.
	 */
	private volatile boolean _show_hidden_resources = true;
}
