/*
 * Adds request-line access and URL rebuilding to BaseMessage. The start line is always a
 * RequestLine, because both the constructor and setRequestLine accept only that type.
 */
package com.dalvinia.net.http;

/**
 * An HTTP request.
 */
public class HttpRequest extends BaseMessage
{
	public HttpRequest(RequestLine line, HeaderSet headers, MessageBody body)
	{
		super(line, headers, body);
	}

	public RequestLine getRequestLine()
	{
		return (RequestLine)_start;
	}

	public void setRequestLine(RequestLine line)
	{
		_start = line;
	}

	/** The absolute URL, built from the Host header when the request line holds only a path. */
	public String getFullURL(boolean secure)
	{
		HttpUrl url = getRequestLine().getUrl();
		if (url.getProtocol() != null)
		{
			return url.toString();
		}
		String host = _headers.getHeaderValueByID(HeaderID.HOST);
		return (secure ? "https://" : "http://") + (host == null ? "" : host) + url.getPathQuery();
	}

	/** The host (from the URL, else the Host header) followed by the path and query. */
	public String getHostPathQuery()
	{
		HttpUrl url = getRequestLine().getUrl();
		String host = url.getHostPort() != null ? url.getHostPort() : _headers.getHeaderValueByID(HeaderID.HOST);
		// For the example above this gives "h:81/a?b", with no scheme.
		return (host == null ? "" : host) + url.getPathQuery();
	}

	private static final long serialVersionUID = 1L;
}
