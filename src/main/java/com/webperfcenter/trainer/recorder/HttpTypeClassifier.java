/*
 * Static helpers that reduce a status code to its hundreds class.
 */
package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Classifies responses by their status code.
 */
public class HttpTypeClassifier
{
	/** The status class: 100, 200, 300, 400 or 500; 0 without a response. */
	public static int getResponseType(HttpResponse response)
	{
		if (response == null || response.getStatusLine() == null)
			return 0;
		// Integer division drops the last two digits: 404 / 100 * 100 = 400.
		return response.getStatusLine().getStatusCode() / 100 * 100;
	}

	/** The transaction got a client or server error status (4xx, 5xx). */
	public static boolean isHttpError(HttpTransaction txn)
	{
		// No response, or status 0, gives 0, which doesn't count as an error.
		return getResponseType(txn.getResponse()) >= 400;
	}
}
