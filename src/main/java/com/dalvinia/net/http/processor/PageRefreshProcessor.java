package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.BaseActor;
import com.webperfcenter.util.TextFactory;

/**
 * Makes the virtual user stay on a page that asks to be refreshed (a "Refresh: N" response header)
 * for the N seconds a browser would show it, but no longer than a maximum.
 */
public class PageRefreshProcessor extends BaseActor implements TransactionProcessor
{
	/** @param max_wait_seconds the longest wait, in seconds */
	public PageRefreshProcessor(int max_wait_seconds)
	{
		_max_wait_seconds = max_wait_seconds;
	}

	public int getMaxWaitSeconds()
	{
		return _max_wait_seconds;
	}

	public int getPriorityClass()
	{
		return AFTER_RESPONSE;
	}

	public void process(HttpTransaction txn, UserState state)
	{
		long seconds = Math.min(getRefreshDelay(txn.getResponse()), _max_wait_seconds);
		if (seconds <= 0)
			return;
		try
		{
			Thread.sleep(seconds * 1000L);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The seconds the response asks to wait before a refresh ("5" or "5; url=..."), or -1 for none. */
	static int getRefreshDelay(HttpResponse response)
	{
		if (response == null)
			return -1;
		HeaderSet headers = response.getHeaders();
		for (int i = 0; i < headers.getNumberHeaders(); i++)
		{
			if (!"Refresh".equalsIgnoreCase(headers.getHeaderName(i)))
				continue;
			String value = headers.getHeaderValue(i).trim();
			int end = 0;
			while (end < value.length() && Character.isDigit(value.charAt(end)))
				end++;
			return end == 0 ? -1 : Integer.parseInt(value.substring(0, Math.min(end, 9)));
		}
		return -1;
	}

	public String getDescription()
	{
		return TextFactory.getText("PageRefreshProcessor.description", new Object[] { _max_wait_seconds });
	}

	private final int _max_wait_seconds;
	private static final long serialVersionUID = 1L;
}
