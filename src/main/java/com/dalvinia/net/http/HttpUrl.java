/*
 * Splits a request-line URL once, in the constructor, into scheme, host-and-port, path and query.
 * The original text is kept for equality and display. Path segments and query parameters are split
 * again from the stored strings on every call and are returned still URL-encoded.
 */
package com.dalvinia.net.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A URL as written in a request line: absolute ("http://host:port/path?query") or only the
 * path and query. Segments and query parameters keep their URL encoding.
 */
public class HttpUrl implements Serializable
{
	public HttpUrl(String text)
	{
		_text = text;
		String rest = text;
		int scheme = text.indexOf("://");
		if (scheme > 0 && text.indexOf('/') > scheme)
		{
			_protocol = text.substring(0, scheme);
			rest = text.substring(scheme + 3);
			int slash = indexOfAny(rest, "/?");
			_hostport = slash < 0 ? rest : rest.substring(0, slash);
			rest = slash < 0 ? "/" : rest.charAt(slash) == '?' ? "/" + rest.substring(slash) : rest.substring(slash);
		}
		else
		{
			_protocol = null;
			_hostport = null;
		}
		_pathquery = rest;
		int q = rest.indexOf('?');
		_path = q < 0 ? rest : rest.substring(0, q);
		_query = q < 0 ? null : rest.substring(q + 1);
	}

	private static int indexOfAny(String s, String chars)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (chars.indexOf(s.charAt(i)) >= 0) return i;
		}
		return -1;
	}

	/** "http", "https", or null when the URL has no scheme. */
	public String getProtocol()
	{
		return _protocol;
	}

	public boolean isSecure()
	{
		// getProtocol returns the scheme as written, while this test ignores its case.
		return "https".equalsIgnoreCase(_protocol);
	}

	/** "host" or "host:port", or null when the URL holds no host. */
	public String getHostPort()
	{
		return _hostport;
	}

	public String getHost()
	{
		if (_hostport == null) return null;
		int colon = _hostport.lastIndexOf(':');
		// The last colon separates the port, unless the text ends in ']'. So "[::1]" is all host,
		// while "[::1]:8080" gives host "[::1]" and port "8080".
		return colon < 0 || _hostport.endsWith("]") ? _hostport : _hostport.substring(0, colon);
	}

	/** The port the URL names, as written, or null when it names none. */
	public String getPort()
	{
		if (_hostport != null)
		{
			int colon = _hostport.lastIndexOf(':');
			if (colon >= 0 && !_hostport.endsWith("]"))
			{
				return _hostport.substring(colon + 1);
			}
		}
		return null;
	}

	/** The path and query, e.g. "/a/b?x=1". */
	public String getPathQuery()
	{
		return _pathquery;
	}

	public String getPath()
	{
		return _path;
	}

	/** The query without the "?", or null. */
	public String getQuery()
	{
		return _query;
	}

	public int getNumberPathSegments()
	{
		return segments().size();
	}

	public String getPathSegment(int index)
	{
		return segments().get(index);
	}

	/** The last path segment, or null when the path has none. */
	public String getLastPathSegment()
	{
		List<String> segs = segments();
		return segs.isEmpty() ? null : segs.get(segs.size() - 1);
	}

	public int getNumberQueryParameters()
	{
		return parameters().size();
	}

	/** The whole parameter text, e.g. "a=1" or "flag". */
	public String getQueryParameter(int index)
	{
		return parameters().get(index);
	}

	public boolean isQueryParameterNameValuePair(int index)
	{
		return getQueryParameter(index).indexOf('=') >= 0;
	}

	public String getQueryParameterName(int index)
	{
		String p = getQueryParameter(index);
		int eq = p.indexOf('=');
		// Splits at the first '=', so "a=b=c" has name "a" and value "b=c".
		return eq < 0 ? p : p.substring(0, eq);
	}

	public String getQueryParameterValue(int index)
	{
		String p = getQueryParameter(index);
		int eq = p.indexOf('=');
		return eq < 0 ? null : p.substring(eq + 1);
	}

	private List<String> segments()
	{
		List<String> segs = new ArrayList<String>();
		String p = _path.startsWith("/") ? _path.substring(1) : _path;
		if (p.length() > 0)
		{
			// The leading slash is dropped, and the limit -1 keeps empty pieces. "/a/b/" gives
			// "a", "b" and "", while "/" gives no segments.
			for (String s : p.split("/", -1)) segs.add(s);
		}
		return segs;
	}

	private List<String> parameters()
	{
		List<String> params = new ArrayList<String>();
		if (_query != null && _query.length() > 0)
		{
			// Empty parameters are kept too: "a=1&&b" gives "a=1", "" and "b". The "b" parameter
			// has no '=', so getQueryParameterValue returns null for it.
			for (String s : _query.split("&", -1)) params.add(s);
		}
		return params;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof HttpUrl && ((HttpUrl)o)._text.equals(_text);
	}

	@Override
	public int hashCode()
	{
		return _text.hashCode();
	}

	@Override
	public String toString()
	{
		return _text;
	}

	private final String _text;
	private final String _protocol;
	private final String _hostport;
	private final String _pathquery;
	private final String _path;
	private final String _query;
	private static final long serialVersionUID = 1L;
}
