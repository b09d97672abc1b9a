/*
 * Checks a replayed response for a fixed text and turns the outcome into a localized failure
 * message, or null on a pass.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.actors.BaseActor;
import com.webperfcenter.util.TextFactory;

/**
 * Fails a transaction whose response content contains a text (match is error), or lacks it.
 */
public class ContentValidator extends BaseActor implements HttpValidator
{
	public ContentValidator(String content, boolean match_is_error)
	{
		_content = content;
		_match_is_error = match_is_error;
	}

	public String getContent()
	{
		return _content;
	}

	public boolean getMatchIsError()
	{
		return _match_is_error;
	}

	public String validate(HttpTransaction txn)
	{
		HttpResponse response = txn.getResponse();
		if (response == null)
		{
			return TextFactory.getText("ContentValidator.no_response");
		}
		String text = HttpMessageFilters.CONTENT.captureText(response);
		// A response with no capturable text counts as not containing the text, and the search is
		// case-sensitive.
		boolean found = text != null && text.contains(_content);
		// The check fails when the finding equals the flag: with match_is_error true, a found text
		// fails; with false, a missing text fails.
		if (found == _match_is_error)
		{
			return TextFactory.getText(found ? "ContentValidator.found" : "ContentValidator.not_found", _content);
		}
		return null;
	}

	public String getDescription()
	{
		return TextFactory.getText(_match_is_error ? "ContentValidator.description_absent" : "ContentValidator.description_present", _content);
	}

	private final String _content;
	private final boolean _match_is_error;

	private static final long serialVersionUID = 1L;
}
