/*
 * Recognizes network errors anywhere in an exception's cause chain and maps each one to a text key
 * under DetailedError. That key then selects the description, long description and solution texts.
 */
package com.webperfcenter.trainer.model;

import java.net.ConnectException;
import java.net.UnknownHostException;

import com.dalvinia.util.DetailedError;
import com.webperfcenter.util.TextFactory;

/**
 * Turns the errors met before and during a test into texts for the user, with suggested
 * solutions, for the errors it recognizes.
 */
public class DetailedErrorFactory
{
	/** The detail for a check made before a load test starts, or null when the error is not recognized. */
	public static DetailedError createDetailedTestPreflightError(Throwable error)
	{
		String key = getKey(error);
		if (key == null)
			return null;
		// A null message is passed to the texts as an empty string.
		String message = error.getMessage() == null ? "" : error.getMessage();
		// The technical detail is the error's toString, so it carries the exception class as well
		// as the message.
		return new DetailedError(TextFactory.getText("DetailedError.preflight.title"),
			TextFactory.getText(key + ".description", message),
			TextFactory.getText(key + ".long_description", message),
			String.valueOf(error),
			getCommonSolutions(error));
	}

	/** Solutions for the usual causes of the error, or null when there are none. */
	public static String[] getCommonSolutions(Throwable error)
	{
		String key = getKey(error);
		return key == null ? null : new String[] { TextFactory.getText(key + ".solution") };
	}

	private static String getKey(Throwable error)
	{
		// Follows the causes inward from the error itself, and the first recognized one decides.
		// At each level an unknown host is tested before a refused connection. A chain with
		// neither gives null, which makes both public methods return null.
		for (Throwable t = error; t != null; t = t.getCause())
		{
			if (t instanceof UnknownHostException)
				return "DetailedError.unknown_host";
			if (t instanceof ConnectException)
				return "DetailedError.connection_refused";
		}
		return null;
	}
}
