/*
 * Builds two fixed responses without needing a received message: a 200 carrying given bytes and a
 * 302 redirect.
 */
package com.dalvinia.net.http;

/**
 * Builds simple responses.
 */
public class HttpResponseFactory
{
	/** A "200 OK" response with the given body and its Content-Length. */
	public static HttpResponse createOkBody(byte[] body)
	{
		HeaderSet headers = new HeaderSet();
		// The Content-Length header always equals the body array's length.
		headers.addHeader(HeaderID.CONTENT_LENGTH, Integer.toString(body.length));
		return new HttpResponse(new StatusLine(HttpVersion.V11, 200, "OK"), headers, new MessageBody(body));
	}

	/** A "302 Found" response to the given location, that is not cached. */
	public static HttpResponse createRedirect(String location, HttpVersion version)
	{
		HeaderSet headers = new HeaderSet();
		headers.addHeader(HeaderID.LOCATION, location);
		headers.addHeader("Cache-Control", "no-cache");
		headers.addHeader(HeaderID.CONTENT_LENGTH, "0");
		// No body, which matches the Content-Length of 0 set above.
		return new HttpResponse(new StatusLine(version, 302, "Found"), headers, null);
	}
}
