/*
 * build turns each non-blank line into one transaction: it parses the URL, builds a bare GET with
 * only a Host header, sends it, and wraps it in a page appended to a new testcase. The testcase is
 * registered with the repository once all lines are done.
 */
package com.webperfcenter.trainer.model.urlasm;

import java.net.MalformedURLException;
import java.net.URL;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.repository.Repository;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Makes a testcase from a list of URLs, one a line: each URL becomes a page of one GET request,
 * sent once so that the transaction holds its response and metrics as a recorded one does (the
 * testcase editor reads both); a URL that cannot be fetched gets a network error (status 0) and
 * the error met. Like a recording, the testcase starts when the fetching begins and stops when the
 * last URL is fetched, which gives its duration. The testcase is added to the repository.
 */
public class UrlListTestcaseBuilder
{
	public UrlListTestcaseBuilder(Repository repository, String name, String urls)
	{
		_repository = repository;
		_name = name;
		_urls = urls;
	}

	public HTTPTestCase build() throws MalformedURLException
	{
		HTTPTestCase testcase = new HTTPTestCase(_name);
		testcase.setStartTime(System.currentTimeMillis());
		int id = 0;
		// Splits on LF or CRLF; whitespace around each line is trimmed, and blank lines are
		// skipped without using an id.
		for (String line : _urls.split("\\r?\\n"))
		{
			if (line.trim().isEmpty())
				continue;
			// A malformed line throws out of build, so the testcase is never added to the
			// repository, although earlier URLs have already been fetched.
			URL url = new URL(line.trim());
			HttpUrl parsed = new HttpUrl(url.toString());
			HeaderSet headers = new HeaderSet();
			headers.addHeader(HeaderID.HOST, parsed.getHostPort());
			HttpTransaction txn = new HttpTransaction();
			// The request line carries only the path and query; the host and port go into the Host
			// header.
			txn.setRequest(new HttpRequest(new RequestLine(HttpRequestMethod.GET, new HttpUrl(parsed.getPathQuery()), HttpVersion.V11),
				headers, new MessageBody(new byte[0])));
			// Taken from the parsed URL so that getFullURL(isSecure()) later rebuilds the right
			// scheme, as the search does.
			txn.setSecure(parsed.isSecure());
			// Ids run 1, 2, 3 over the non-blank lines in order.
			txn.setTransactionId(++id);
			try
			{
				// Each URL gets its own network context with the default proxy settings.
				new NetworkContext(ProxyAddressFactoryFactory.createDefault()).transact(txn);
			}
			catch (Exception e)
			{
				// Kept as a network error: status 0, no content, as the editor shows one, with its error.
				Debug.log.out("UrlListTestcaseBuilder - can't fetch " + url + ": " + e);
				// String.valueOf keeps the reason text non-null when the exception has no message.
				txn.setResponse(new HttpResponse(new StatusLine(HttpVersion.V11, 0, String.valueOf(e.getMessage())),
					new HeaderSet(), new MessageBody(new byte[0])));
				txn.setError(new Error(e.getMessage(), url.toString(), System.currentTimeMillis(), e));
				txn.setMetrics(new HttpTransactionMetrics());
			}
			testcase.add(new WebPage(txn));
		}
		testcase.setStopTime(System.currentTimeMillis());
		_repository.addTestcase(testcase);
		return testcase;
	}

	private final Repository _repository;
	private final String _name;
	private final String _urls;
}
