/*
 * A playback error for an extractor that found nothing in the response; all its details go to
 * PlaybackError, with the last argument fixed to false.
 */
package com.webperfcenter.trainer.model;

import java.util.List;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * An extractor found nothing to extract from the response.
 */
public class ExtractionError extends PlaybackError
{
	public ExtractionError(String description, String long_description, long time, int metric_set_id,
		HttpRequest request, HttpResponse response, List<HttpTransaction> chain)
	{
		super(description, long_description, time, metric_set_id, request, response, chain, false);
	}

	private static final long serialVersionUID = 1L;
}
