/*
 * Parses and builds response status lines, keeping the version, numeric code and reason phrase
 * alongside the joined text held by StartLine.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.ParsingException;

/**
 * The status line of a response: version, status code and reason phrase.
 */
public class StatusLine extends StartLine
{
	public StatusLine(HttpVersion version, int code, String reason)
	{
		// An empty reason still gets its separating space, so a parsed "HTTP/1.1 204" is stored as
		// "HTTP/1.1 204 ".
		super(version + " " + code + " " + reason);
		_version = version;
		_code = code;
		_reason = reason;
	}

	/** Parses a line such as "HTTP/1.1 200 OK"; the reason may be empty. */
	public static StatusLine parse(String line) throws ParsingException
	{
		// A limit of 3 keeps spaces inside the reason: "HTTP/1.1 404 Not Found" gives reason "Not
		// Found".
		String[] parts = line.split(" ", 3);
		try
		{
			if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
			{
				// A malformed shape is routed through NumberFormatException, so a bad prefix and a
				// non-numeric code end in the same ParsingException.
				throw new NumberFormatException();
			}
			// The code is not range-checked, so 9999 or -1 is accepted as given.
			return new StatusLine(HttpVersion.parse(parts[0]), Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
		}
		catch (NumberFormatException e)
		{
			throw new ParsingException("invalid status line: " + line);
		}
	}

	public HttpVersion getVersion()
	{
		return _version;
	}

	public int getStatusCode()
	{
		return _code;
	}

	public String getStatusCodeString()
	{
		return Integer.toString(_code);
	}

	public String getReasonPhrase()
	{
		return _reason;
	}

	private final HttpVersion _version;
	private final int _code;
	private final String _reason;
	private static final long serialVersionUID = 1L;
}
