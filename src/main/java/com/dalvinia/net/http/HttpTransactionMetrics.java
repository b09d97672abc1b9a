/*
 * Plain holder for one transaction's sizes in bytes and times in milliseconds.
 * HttpTransaction.estimateDuration combines the response size, time to first byte and duration.
 */
package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * Sizes and timings measured when a transaction was recorded or replayed.
 */
public class HttpTransactionMetrics implements Serializable
{
	/** Request bytes sent, including start line and headers. */
	public long getRequestSize()
	{
		return _request_size;
	}

	public void setRequestSize(long size)
	{
		_request_size = size;
	}

	/** Response bytes received, including status line and headers. */
	public long getResponseSize()
	{
		return _response_size;
	}

	public void setResponseSize(long size)
	{
		_response_size = size;
	}

	/** Milliseconds from sending the request to the first response byte. */
	public long getTimeToFirstByte()
	{
		return _ttfb_ms;
	}

	public void setTimeToFirstByte(long ms)
	{
		_ttfb_ms = ms;
	}

	/** When the request was sent, in milliseconds since the epoch. */
	public long getStartTime()
	{
		return _start_time;
	}

	public void setStartTime(long time)
	{
		_start_time = time;
	}

	/** Milliseconds from sending the request to the last response byte. */
	public long getDuration()
	{
		return _duration_ms;
	}

	public void setDuration(long ms)
	{
		_duration_ms = ms;
	}

	/** Time spent opening the connection for this transaction; 0 when it reused one. */
	public long getConnectionTime()
	{
		return _connect_ms;
	}

	public void setConnectionTime(long ms)
	{
		_connect_ms = ms;
	}

	@Override
	public String toString()
	{
		// The start time and connection time are left out of this text.
		return "sent=" + _request_size + " received=" + _response_size + " ttfb=" + _ttfb_ms + "ms duration=" + _duration_ms + "ms";
	}

	/**
	 * Every value stays 0 until its setter is called.
	 */
	private long _request_size;
	private long _response_size;
	private long _ttfb_ms;
	private long _duration_ms;
	/**
	 * An absolute clock time, unlike the other timing fields, which are spans.
	 */
	private long _start_time;
	private long _connect_ms;
	private static final long serialVersionUID = 1L;
}
