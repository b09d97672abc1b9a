/*
 * Tries each accepted date pattern in turn with a strict, US-locale, GMT formatter and returns the
 * first successful parse; only when all fail is a ParseException thrown.
 */
package com.dalvinia.net.http.parsing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsers for HTTP header values.
 */
public class HttpParsers
{
	/** Parses an HTTP date in any of the three formats of RFC 7231 section 7.1.1.1. */
	public static Date parseDate(String value) throws ParseException
	{
		for (String pattern : DATE_PATTERNS)
		{
			// A new formatter for each attempt, since SimpleDateFormat instances are not
			// thread-safe and this method is static.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			format.setLenient(false);
			try
			{
				return format.parse(value.trim());
			}
			catch (ParseException e)
			{
				// try the next format
			}
		}
		throw new ParseException("not an HTTP date: " + value, 0);
	}

	private static final String[] DATE_PATTERNS = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };
}
