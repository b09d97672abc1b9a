/*
 * Answers two questions about recorded transactions: does the response look like cacheable static
 * content, and is its Content-Type textual. The static answer is computed once per transaction
 * object and kept in a WeakHashMap. The map drops an entry once its transaction is no longer
 * reachable anywhere else, and close clears it.
 */
package com.dalvinia.net.http;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/**
 * Classifies recorded transactions: whether the content looks static and whether it is text.
 * Answers are cached per transaction until {@link #close()}.
 */
public class HttpTransactionAnalyzer
{
	/**
	 * True for a successful GET without a query whose response the server lets caches keep
	 * (validators or an expiry, and no "no-store", "no-cache" or "private").
	 */
	public synchronized boolean appearsStatic(HttpTransaction txn)
	{
		Boolean known = _static.get(txn);
		if (known == null)
		{
			known = computeStatic(txn);
			// HttpTransaction does not override equals, so the cache is keyed by identity.
			// Changing a transaction's response after its first call leaves the old answer in
			// place until close.
			_static.put(txn, known);
		}
		return known;
	}

	private static boolean computeStatic(HttpTransaction txn)
	{
		HttpRequest request = txn.getRequest();
		HttpResponse response = txn.getResponse();
		if (request == null || response == null
			|| !HttpRequestMethod.GET.equals(request.getRequestLine().getMethod())
			|| request.getRequestLine().getUrl().getQuery() != null
			|| response.getStatusLine().getStatusCode() != 200)
		{
			return false;
		}
		HeaderSet headers = response.getHeaders();
		String cache = headers.getHeaderValueByID(CACHE_CONTROL);
		if (cache != null)
		{
			cache = cache.toLowerCase(Locale.ROOT);
			if (cache.contains("no-store") || cache.contains("no-cache") || cache.contains("private")) return false;
			// The denying directives are checked first, so "max-age=60, private" is not static.
			// After them, any max-age directive counts as static.
			if (cache.contains("max-age")) return true;
		}
		// When Cache-Control gives no answer, any expiry or validator header marks the response
		// static.
		return headers.findHeaderByID(EXPIRES) >= 0 || headers.findHeaderByID(LAST_MODIFIED) >= 0 || headers.findHeaderByID(ETAG) >= 0;
	}

	/** True when the response's Content-Type is text, or JSON, XML or JavaScript. */
	public boolean isTextResponseContent(HttpTransaction txn)
	{
		HttpResponse response = txn.getResponse();
		HeaderValueAttributesMap type = response == null ? null : response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (type == null) return false;
		String t = type.getBaseValue().toLowerCase(Locale.ROOT);
		// Not cached and not synchronized, because it reads only the transaction. For example,
		// "image/svg+xml" passes the "xml" test.
		return t.startsWith("text/") || t.contains("json") || t.contains("xml") || t.contains("javascript");
	}

	/** Forgets the cached answers. */
	public synchronized void close()
	{
		_static.clear();
	}

	private final Map<HttpTransaction, Boolean> _static = new WeakHashMap<HttpTransaction, Boolean>();
	private static final HeaderID CACHE_CONTROL = new HeaderID("Cache-Control");
	private static final HeaderID EXPIRES = new HeaderID("Expires");
	private static final HeaderID LAST_MODIFIED = new HeaderID("Last-Modified");
	private static final HeaderID ETAG = new HeaderID("ETag");
}
