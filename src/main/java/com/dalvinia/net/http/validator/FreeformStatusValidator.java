/*
 * Parses the code list once, in the constructor, into inclusive low-high pairs; validate then
 * tests the response status against them. The original text is kept for messages and descriptions.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.BaseActor;
import com.webperfcenter.util.TextFactory;

/**
 * Passes a transaction whose status code is one of a list written freely: codes and ranges
 * separated by commas, e.g. "200-299, 304".
 */
public class FreeformStatusValidator extends BaseActor implements HttpValidator
{
	/** @throws IllegalArgumentException when the list cannot be read */
	public FreeformStatusValidator(String codes)
	{
		_codes = codes;
		_ranges = parse(codes);
	}

	public String getCodes()
	{
		return _codes;
	}

	/** Whether the list accepts the code. */
	public boolean accepts(int code)
	{
		for (int[] range : _ranges)
		{
			if (code >= range[0] && code <= range[1])
			{
				return true;
			}
		}
		return false;
	}

	static int[][] parse(String codes)
	{
		// split drops trailing empty parts, so "200," is accepted, but an empty list or an empty
		// middle part, as in "200,,300", fails to parse.
		String[] parts = codes.split(",");
		int[][] ranges = new int[parts.length][];
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			int dash = part.indexOf('-');
			try
			{
				// A part without a dash is a single code, so "200-299, 304" gives [200,299] and
				// [304,304]. A reversed range such as 299-200 accepts nothing, and a leading minus
				// leaves an empty low bound that fails.
				int low = Integer.parseInt((dash < 0 ? part : part.substring(0, dash)).trim());
				int high = dash < 0 ? low : Integer.parseInt(part.substring(dash + 1).trim());
				ranges[i] = new int[] { low, high };
			}
			catch (NumberFormatException e)
			{
				// The message quotes the whole list, not just the part that failed.
				throw new IllegalArgumentException(TextFactory.getText("FreeformStatusValidator.bad_codes", codes));
			}
		}
		return ranges;
	}

	public String validate(HttpTransaction txn)
	{
		HttpResponse response = txn.getResponse();
		if (response == null)
		{
			return TextFactory.getText("ContentValidator.no_response");
		}
		int code = response.getStatusLine().getStatusCode();
		return accepts(code) ? null : TextFactory.getText("FreeformStatusValidator.failed", code, _codes);
	}

	public String getDescription()
	{
		return TextFactory.getText("FreeformStatusValidator.description", _codes);
	}

	private final String _codes;
	private final int[][] _ranges;

	private static final long serialVersionUID = 1L;
}
