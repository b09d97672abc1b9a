/*
 * Chooses which BodyParser reads a message body, from its headers and, for responses, from the
 * status and the request method.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;

/**
 * Chooses how a message body is delimited (RFC 7230 section 3.3.3).
 */
public class BodyParserFactory
{
	/**
	 * @param message  the message whose body follows
	 * @param request  for a response, the request it answers (null when unknown)
	 */
	public static Class<? extends BodyParser> determineParserType(BaseMessage message, HttpRequest request)
		throws ParsingException
	{
		if (message instanceof HttpResponse)
		{
			int code = ((HttpResponse)message).getStatusLine().getStatusCode();
			// These responses have no body whatever their headers say: HEAD replies, 2xx replies
			// to CONNECT, 1xx, 204 and 304. Without a request, only the status rules apply.
			if ((request != null && HttpRequestMethod.HEAD.equals(request.getRequestLine().getMethod()))
				|| (request != null && HttpRequestMethod.CONNECT.equals(request.getRequestLine().getMethod()) && code / 100 == 2)
				|| code / 100 == 1 || code == 204 || code == 304)
			{
				return BodyParserNone.class;
			}
		}
		String te = message.getHeaders().getHeaderValueByID(HeaderID.TRANSFER_ENCODING);
		if (te != null)
		{
			// Only an encoding list ending in chunked is readable, so "gzip, chunked" passes and
			// "gzip" fails.
			if (!te.toLowerCase().trim().endsWith("chunked"))
			{
				throw new ParsingException("unsupported Transfer-Encoding: " + te);
			}
			return BodyParserChunked.class;
		}
		// Transfer-Encoding is checked first, so it wins over Content-Length when both are
		// present.
		if (message.getHeaders().findHeaderByID(HeaderID.CONTENT_LENGTH) >= 0)
		{
			return BodyParserLength.class;
		}
		// With neither header, a response runs until the connection closes, while a request has no
		// body.
		return message instanceof HttpResponse ? BodyParserEOS.class : BodyParserNone.class;
	}
}
