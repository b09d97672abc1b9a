/*
 * Serves one fixed response for an exact URL a limited number of times; the use count is shared by
 * all callers under the object's lock.
 */
package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpResponse;

/**
 * A URL the recording proxy answers itself, with a fixed response, for a number of uses (e.g. the
 * page that confirms a browser reaches the proxy).
 */
public class UrlIntercept
{
	public UrlIntercept(String url, HttpResponse response, int max_uses)
	{
		_url = url;
		_response = response;
		_max_uses = max_uses;
	}

	public String getUrl()
	{
		return _url;
	}

	/** The response when the URL is this intercept's and uses remain (counting this one), else null. */
	public synchronized HttpResponse intercept(String url)
	{
		// The URL must match exactly and case-sensitively. With max_uses 1, the first match gets
		// the response and later ones get null until reset; zero or less never matches.
		if (!_url.equals(url) || _usage_count >= _max_uses)
		{
			return null;
		}
		_usage_count++;
		return _response;
	}

	public synchronized int getUsageCount()
	{
		return _usage_count;
	}

	public synchronized void resetUsageCount()
	{
		_usage_count = 0;
	}

	private final String _url;
	private final HttpResponse _response;
	private final int _max_uses;
	private int _usage_count;
}
