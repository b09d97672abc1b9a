/*
 * Checked exception the parsers throw for malformed input, with a message quoting it.
 */
package com.dalvinia.net.http.parsing;

/**
 * An HTTP message or part of one could not be parsed.
 */
public class ParsingException extends Exception
{
	public ParsingException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
