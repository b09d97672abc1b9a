/*
 * Always active and always valid, this rule gives each eligible recorded transaction a
 * FreeformStatusValidator for the success range.
 */
package com.dalvinia.net.http.validator.global;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.webperfcenter.util.TextFactory;

/**
 * The built-in rule: a transaction fails when its status is an error (400 and above), unless it was
 * recorded with that error already.
 */
public class StatusCodeValidationRule extends ValidationRule
{
	@Override
	public boolean isDefault()
	{
		return true;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public String getMessage()
	{
		return TextFactory.getText("StatusCodeValidationRule.message");
	}

	@Override
	public HttpValidator createValidator(HttpTransaction recorded)
	{
		// A recording with status 400 or higher gets no check; one without a response still gets
		// the full check.
		if (recorded.getResponse() != null && recorded.getResponse().getStatusLine().getStatusCode() >= 400)
		{
			return null;
		}
		return new FreeformStatusValidator(SUCCESS_CODES);
	}

	@Override
	String getType()
	{
		return "status";
	}

	/**
	 * This is parsed as a freeform list, so it must stay in that parser's syntax.
	 */
	static final String SUCCESS_CODES = "100-399";
}
