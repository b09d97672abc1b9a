/*
 * Holds a request line both as its three parts and, through StartLine, as the joined text written
 * on the wire.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.ParsingException;

/**
 * The request line of a request: method, URL and version.
 */
public class RequestLine extends StartLine
{
	public RequestLine(HttpRequestMethod method, HttpUrl url, HttpVersion version)
	{
		// The stored text is rebuilt from the parts' toString with single spaces, so its bytes
		// come from the parts rather than from any parsed input.
		super(method + " " + url + " " + version);
		_method = method;
		_url = url;
		_version = version;
	}

	/** Parses a line such as "GET /index.html HTTP/1.1". */
	public static RequestLine parse(String line) throws ParsingException
	{
		// The line is split on single spaces and must give exactly three parts, so a double space,
		// a space inside the URL or a two-part line is rejected.
		String[] parts = line.split(" ");
		if (parts.length != 3)
		{
			throw new ParsingException("invalid request line: " + line);
		}
		return new RequestLine(HttpRequestMethod.parse(parts[0]), new HttpUrl(parts[1]), HttpVersion.parse(parts[2]));
	}

	public HttpRequestMethod getMethod()
	{
		return _method;
	}

	public HttpUrl getUrl()
	{
		return _url;
	}

	public HttpVersion getVersion()
	{
		return _version;
	}

	private final HttpRequestMethod _method;
	private final HttpUrl _url;
	private final HttpVersion _version;
	private static final long serialVersionUID = 1L;
}
