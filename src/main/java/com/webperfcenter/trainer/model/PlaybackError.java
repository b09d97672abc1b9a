/*
 * Carries everything needed to report one replay problem: the base error's texts and time, the
 * HTTP request and response, the transactions before it, and whether it is only a warning. Every
 * field but the metric set id is fixed at construction, so a load test can refile the error later
 * without touching what it records.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.util.List;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.util.Error;

/**
 * An error met by a virtual user on a transaction: what was sent and received, the transactions
 * that led to it (redirects, authentication), and the metric set (transaction or page) it counts
 * against, or -1.
 */
public class PlaybackError extends Error implements Serializable
{
	public PlaybackError(String description, String long_description, long time, int metric_set_id,
		HttpRequest request, HttpResponse response, List<HttpTransaction> chain, boolean warning_only)
	{
		// The base error gets null as its fourth argument; the HTTP detail is held only in this
		// class's own fields.
		super(description, long_description, time, null);
		_metric_set_id = metric_set_id;
		_request = request;
		_response = response;
		_chain = chain;
		_warning_only = warning_only;
	}

	public int getMetricSetId()
	{
		return _metric_set_id;
	}

	/** A load test files the error under the set of its transaction in the test's result. */
	public void setMetricSetId(int id)
	{
		_metric_set_id = id;
	}

	public HttpRequest getRequest()
	{
		return _request;
	}

	public HttpResponse getResponse()
	{
		return _response;
	}

	/** The transactions before the failing one (redirects, authentication), or null. */
	public List<HttpTransaction> getTransactionChain()
	{
		return _chain;
	}

	/** True when the response of the page is kept, so the page can be shown. */
	public boolean hasDetailedPageInformation()
	{
		return _response != null;
	}

	@Override
	public boolean isWarningOnly()
	{
		return _warning_only;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Left non-final because setMetricSetId changes it after construction.
	 */
	private int _metric_set_id;
	private final HttpRequest _request;
	private final HttpResponse _response;
	private final List<HttpTransaction> _chain;
	private final boolean _warning_only;
}
