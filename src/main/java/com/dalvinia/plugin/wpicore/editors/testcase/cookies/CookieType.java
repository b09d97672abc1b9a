/*
 * Each constant selects the request or the response of a transaction. getCookies parses that
 * message's headers and wraps each parsed cookie for display.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.cookies;

import com.webperfcenter.net.Cookie;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Which cookies of a transaction are meant: those its request sent (Cookie headers) or those its
 * response set (Set-Cookie headers).
 */
public enum CookieType
{
	SENT_COOKIES, RECEIVED_COOKIES;

	/** An empty collection when the message is missing. */
	public Collection<DisplayableCookie> getCookies(HttpTransaction txn)
	{
		// SENT_COOKIES reads the request, and RECEIVED_COOKIES the response.
		BaseMessage message = this == SENT_COOKIES ? txn.getRequest() : txn.getResponse();
		// Also empty when the message has no header collection. Otherwise a new list is returned,
		// one entry per parsed cookie, in the parser's order.
		if (message == null || message.getHeaders() == null)
			return Collections.emptyList();
		List<Cookie> cookies = this == SENT_COOKIES ? Cookie.parseCookieHeaders(message.getHeaders())
			: Cookie.parseSetCookieHeaders(message.getHeaders());
		List<DisplayableCookie> result = new ArrayList<DisplayableCookie>(cookies.size());
		for (Cookie cookie : cookies)
			result.add(new DisplayableCookie(cookie));
		return result;
	}
}
