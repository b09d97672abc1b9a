/*
 * Wraps an HttpUrl and rejects any URL without a protocol or host, so the getters can rely on
 * both. RenderingContentViewer.toDataUrl catches the IllegalArgumentException for relative or odd
 * URLs.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpUrl;

/**
 * An absolute URL asked for by rendered content, split so it can be matched against the
 * recorded requests (scheme, host, port, path segments and query parameters).
 */
public class UrlParser
{
	public UrlParser(String url)
	{
		_url = new HttpUrl(url);
		if (_url.getProtocol() == null || _url.getHost() == null)
		{
			throw new IllegalArgumentException("not an absolute URL: " + url);
		}
	}

	/** "http" or "https", in lower case. */
	public String getProtocol()
	{
		return _url.getProtocol().toLowerCase();
	}

	public String getHost()
	{
		return _url.getHost();
	}

	/** The explicit port, or the default one of the protocol. */
	public int getPort()
	{
		String port = _url.getPort();
		return port != null ? Integer.parseInt(port) : _url.isSecure() ? 443 : 80;
	}

	public HttpUrl asHttpUrl()
	{
		return _url;
	}

	@Override
	public String toString()
	{
		return _url.toString();
	}

	private final HttpUrl _url;
}
