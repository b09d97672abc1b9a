/*
 * Builds HTTP/1.1 GET requests with no body, whose Host header comes from the URL.
 */
package com.dalvinia.net.http;

/**
 * Builds simple requests.
 */
public class HttpRequestFactory
{
	/** A GET for an absolute URL, with the path alone in the request line. */
	public static HttpRequest createGET(String url)
	{
		return createGET(new HttpUrl(url), false);
	}

	/**
	 * A GET for an absolute URL.
	 *
	 * @param proxied  true to send the absolute URL in the request line, as to a proxy
	 */
	public static HttpRequest createGET(HttpUrl url, boolean proxied)
	{
		HeaderSet headers = new HeaderSet();
		headers.addHeader(HeaderID.HOST, url.getHostPort());
		HttpUrl target = proxied ? url : new HttpUrl(url.getPathQuery());
		return new HttpRequest(new RequestLine(HttpRequestMethod.GET, target, HttpVersion.V11), headers, null);
	}
}
