/*
 * Holds the text a search looks for and five switches that choose which parts of each transaction
 * find looks in; find reads the public fields directly.
 */
package com.webperfcenter.trainer.model.search;

/**
 * What to look for (case-insensitive) and where: request and response bodies and headers, URLs.
 */
public class SearchSettings
{
	public String _text;
	public boolean _search_request_body;
	public boolean _search_response_body;
	public boolean _search_request_headers;
	public boolean _search_response_headers;
	public boolean _search_urls;

	/** Searches nowhere until a target is set. */
	public SearchSettings(String text)
	{
		this(text, false);
	}

	public SearchSettings(String text, boolean everywhere)
	{
		_text = text;
		// One flag sets all five, so everywhere=true searches URLs, headers and bodies on both
		// sides.
		_search_request_body = _search_response_body = _search_request_headers = _search_response_headers = _search_urls = everywhere;
	}
}
