/*
 * A checked exception that an extractor throws when its filter finds nothing; the message names
 * the filter.
 */
package com.dalvinia.net.http.extractor;

/**
 * The part of the message an extractor reads is not in the message (e.g. a missing header).
 */
public class ExtractorSourceNotFoundException extends Exception
{
	public ExtractorSourceNotFoundException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
