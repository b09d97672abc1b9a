/*
 * Gives configurable extractors a message filter, which defaults to the decoded content. It also
 * provides a helper that fails with a checked exception when the filtered part is missing.
 */
package com.dalvinia.net.http.extractor;

import java.nio.charset.Charset;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.parsing.ContentDecoder;

/**
 * An extractor the user configures in the extractor editor: it reads the part of the response
 * its message filter picks.
 */
public abstract class EditableHttpExtractor extends BaseActor implements HttpExtractor
{
	protected EditableHttpExtractor(HttpMessageFilter filter)
	{
		// A null filter becomes the content filter.
		_filter = filter == null ? HttpMessageFilters.CONTENT : filter;
	}

	public HttpMessageFilter getHttpMessageFilter()
	{
		return _filter;
	}

	/** The text the filter picks from the response. */
	protected String captureSource(HttpResponse response) throws ExtractorSourceNotFoundException
	{
		// A null response and a filter that finds nothing both end in the exception, with the
		// filter's display name as its message.
		String text = response == null ? null : _filter.captureText(response);
		if (text == null)
		{
			throw new ExtractorSourceNotFoundException(_filter.getName());
		}
		return text;
	}

	/** The charset extracted values are stored in: the response's text charset. */
	protected static Charset valueCharset(HttpResponse response)
	{
		return ContentDecoder.getCharset(response);
	}

	private final HttpMessageFilter _filter;

	private static final long serialVersionUID = 1L;
}
