/*
 * Bundles a recorded or replayed request/response pair with everything a testcase attaches to it.
 * That covers the data source that rebuilds the request on replay, the measured metrics, goals,
 * the user's title, the last replay error, and the lists of filters, validators, extractors and
 * processors that act on it. Most state is plain get/set; two members are created lazily on first
 * read. HttpTransactionFactory copies the class through serialization, so every non-transient
 * field, the final lists included, is carried into a copy.
 */
package com.dalvinia.net.http;

import java.io.Serializable;
import java.util.List;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.webperfcenter.util.Error;

/**
 * One request and its response, with what the testcase keeps about it: the data source that
 * builds the request on replay, metrics, title and the error a replay met.
 */
public class HttpTransaction implements Serializable
{
	public HttpRequest getRequest()
	{
		return _request;
	}

	public void setRequest(HttpRequest request)
	{
		_request = request;
	}

	public HttpResponse getResponse()
	{
		return _response;
	}

	public void setResponse(HttpResponse response)
	{
		_response = response;
	}

	/** True when the transaction went over SSL (https). */
	public boolean isSecure()
	{
		return _secure;
	}

	public void setSecure(boolean secure)
	{
		_secure = secure;
	}

	public HttpTransactionMetrics getMetrics()
	{
		return _metrics;
	}

	public void setMetrics(HttpTransactionMetrics metrics)
	{
		_metrics = metrics;
	}

	/** The source that builds the request on replay; for a recorded request, its recorded bytes. */
	public RequestDataSource getRequestDataSource()
	{
		// The source is built once from the request's current wire bytes and its Content-Type
		// charset, then kept. Later changes to the request are not reflected until
		// clearRequestDataSource forces a rebuild on the next call. With no request and no source
		// set, the result is null.
		if (_request_source == null && _request != null)
			_request_source = new FixedValueSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
				_request.toBytes(), _request.getSpecifiedTextCharsetName());
		return _request_source;
	}

	public void setRequestDataSource(RequestDataSource source)
	{
		_request_source = source;
	}

	public void clearRequestDataSource()
	{
		_request_source = null;
	}

	/** The id that matches this transaction to its copies in replays. */
	public int getTransactionId()
	{
		return _id;
	}

	public void setTransactionId(int id)
	{
		_id = id;
	}

	/** The error met when this transaction was replayed, or null. */
	public Error getError()
	{
		return _error;
	}

	public void setError(Error error)
	{
		_error = error;
	}

	/** The title the user gave, or null. */
	public String getTitle()
	{
		return _title;
	}

	public void setTitle(String title)
	{
		_title = title;
	}

	/** Transactions intercepted (e.g. redirects and authentication) before this one, or null. */
	public List<HttpTransaction> getInterceptedTransactions()
	{
		return _intercepted;
	}

	public void setInterceptedTransactions(List<HttpTransaction> intercepted)
	{
		_intercepted = intercepted;
	}

	/** The parsers chosen for this transaction's fields; empty (all default) until one is chosen. */
	public ParserPreferences getParserPreferences()
	{
		// Created on first read so callers never get null, even after setParserPreferences(null).
		if (_parser_prefs == null)
			_parser_prefs = new ParserPreferences();
		return _parser_prefs;
	}

	public void setParserPreferences(ParserPreferences prefs)
	{
		_parser_prefs = prefs;
	}

	/** The filters that change the request before it is sent. */
	public HttpFilterList getFilters()
	{
		// These four lists are final and have no setters; callers change what the lists contain
		// rather than replace the lists.
		return _filters;
	}

	public ActorList<HttpValidator> getValidators()
	{
		return _validators;
	}

	public ActorList<HttpExtractor> getExtractors()
	{
		return _extractors;
	}

	public ActorList<TransactionProcessor> getProcessors()
	{
		return _processors;
	}

	/** The transaction's own duration goal; null when it uses the testcase default. */
	public TransactionDurationGoal getDurationGoal()
	{
		return _duration_goal;
	}

	public void setDurationGoal(TransactionDurationGoal goal)
	{
		_duration_goal = goal;
	}

	/** The transaction's own failure-rate goal; null when it uses the page's. */
	public FailureRateGoal getFailureRateGoal()
	{
		return _failure_goal;
	}

	public void setFailureRateGoal(FailureRateGoal goal)
	{
		_failure_goal = goal;
	}

	/** True when the recorder left this transaction out for its hostname. */
	public boolean getFilteredByHostname()
	{
		return _filtered_by_hostname;
	}

	public void setFilteredByHostname(boolean filtered)
	{
		_filtered_by_hostname = filtered;
	}

	/**
	 * Estimates the milliseconds this transaction takes at another download speed: the recorded
	 * duration less the recorded transfer time, plus the transfer time at the new speed.
	 *
	 * @param bps  the download speed to estimate for, in bits per second
	 * @param recorded_bps  the download speed when recorded, in bits per second
	 */
	public long estimateDuration(double bps, double recorded_bps)
	{
		// The response size is in bytes, hence the factor 8; durations are in milliseconds, hence
		// the factor 1000.
		double bits = 8.0 * _metrics.getResponseSize();
		// The time not spent transferring never drops below the time to first byte. Example:
		// 125000 bytes is 1,000,000 bits. Recorded at 1,000,000 bps, the transfer took 1000 ms of
		// a 1500 ms duration, leaving 500 ms, which is above a 200 ms TTFB. At 500,000 bps the
		// transfer takes 2000 ms, so the estimate is 2500 ms.
		double wait = Math.max(_metrics.getTimeToFirstByte(), _metrics.getDuration() - 1000.0 * bits / recorded_bps);
		return Math.round(wait + 1000.0 * bits / bps);
	}

	@Override
	public String toString()
	{
		// The URL is rebuilt with https when the transaction was secure, because a path-only
		// request line carries no scheme.
		return _request == null ? "(no request)" : _request.getFullURL(_secure);
	}

	private HttpRequest _request;
	private HttpResponse _response;
	private boolean _secure;
	private HttpTransactionMetrics _metrics;
	private RequestDataSource _request_source;
	/**
	 * This id is not object identity: serialized copies keep the same id, so they can be matched
	 * back to this transaction.
	 */
	private int _id;
	private Error _error;
	private String _title;
	private List<HttpTransaction> _intercepted;
	private ParserPreferences _parser_prefs;
	private boolean _filtered_by_hostname;
	private TransactionDurationGoal _duration_goal;
	private FailureRateGoal _failure_goal;
	private final HttpFilterList _filters = new HttpFilterList();
	private final ActorList<HttpValidator> _validators = new ActorList<HttpValidator>();
	private final ActorList<HttpExtractor> _extractors = new ActorList<HttpExtractor>();
	private final ActorList<TransactionProcessor> _processors = new ActorList<TransactionProcessor>();
	private static final long serialVersionUID = 1L;
}
