/*
 * Turns one stored content rule into a ContentValidator for each recorded transaction it applies
 * to, and returns null for transactions it skips. Its settings round-trip through Properties under
 * a per-rule key prefix, with store and load first calling the base class.
 */
package com.dalvinia.net.http.validator.global;

import java.util.Properties;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 * A content rule: responses must contain a text, or must not (match is error). It applies only to
 * URLs containing the URL fragment and content types starting with the MIME type (when given), and
 * optionally not to transactions whose recording already breaks it.
 */
public class ContentValidationRule extends ValidationRule
{
	public String getMatchContent()
	{
		return _match_content;
	}

	public void setMatchContent(String content)
	{
		// Null becomes "", so isValid and the checks in createValidator never meet null; load
		// relies on this for missing keys.
		_match_content = content == null ? "" : content;
	}

	public boolean getMatchIsError()
	{
		return _match_is_error;
	}

	public void setMatchIsError(boolean error)
	{
		_match_is_error = error;
	}

	public String getMimeType()
	{
		return _mime_type;
	}

	public void setMimeType(String mime)
	{
		_mime_type = mime == null ? "" : mime;
	}

	public String getUrlFragment()
	{
		return _url_fragment;
	}

	public void setUrlFragment(String fragment)
	{
		_url_fragment = fragment == null ? "" : fragment;
	}

	public boolean getOmitForFlaggedRecording()
	{
		return _omit_flagged;
	}

	public void setOmitForFlaggedRecording(boolean omit)
	{
		_omit_flagged = omit;
	}

	/** A rule needs text to look for. */
	@Override
	public boolean isValid()
	{
		return !_match_content.isEmpty();
	}

	@Override
	public String getMessage()
	{
		return _match_content;
	}

	@Override
	public HttpValidator createValidator(HttpTransaction recorded)
	{
		HttpResponse response = recorded.getResponse();
		// A rule without text, or a transaction missing its request or response, yields no
		// validator.
		if (!isValid() || response == null || recorded.getRequest() == null)
		{
			return null;
		}
		// An empty fragment is contained in every URL, so it matches all requests.
		if (!recorded.getRequest().getRequestLine().getUrl().toString().contains(_url_fragment))
		{
			return null;
		}
		String type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		// The header is trimmed and compared case-insensitively as a prefix: text/html matches
		// "Text/HTML; charset=UTF-8". A missing header fails whenever a type is set.
		if (!_mime_type.isEmpty() && (type == null || !type.trim().toLowerCase().startsWith(_mime_type.toLowerCase())))
		{
			return null;
		}
		ContentValidator validator = new ContentValidator(_match_content, _match_is_error);
		// The recording is run through the same validator; if it would already fail, the rule is
		// dropped for that transaction, so a replay is not failed for what the recording already
		// had.
		if (_omit_flagged && validator.validate(recorded) != null)
		{
			return null;
		}
		return validator;
	}

	@Override
	String getType()
	{
		return "content";
	}

	@Override
	void store(Properties props, String key)
	{
		super.store(props, key);
		props.setProperty(key + "match", _match_content);
		props.setProperty(key + "match_is_error", String.valueOf(_match_is_error));
		props.setProperty(key + "mime", _mime_type);
		props.setProperty(key + "url", _url_fragment);
		props.setProperty(key + "omit_flagged", String.valueOf(_omit_flagged));
	}

	@Override
	void load(Properties props, String key)
	{
		super.load(props, key);
		setMatchContent(props.getProperty(key + "match"));
		// parseBoolean gives false for a missing key, so an absent flag loads as false even though
		// both flags default to true.
		_match_is_error = Boolean.parseBoolean(props.getProperty(key + "match_is_error"));
		setMimeType(props.getProperty(key + "mime"));
		setUrlFragment(props.getProperty(key + "url"));
		_omit_flagged = Boolean.parseBoolean(props.getProperty(key + "omit_flagged"));
	}

	private String _match_content = "";
	private boolean _match_is_error = true;
	private String _mime_type = "";
	private String _url_fragment = "";
	private boolean _omit_flagged = true;
}
