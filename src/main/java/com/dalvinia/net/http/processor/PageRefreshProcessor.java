/*
 * Runs after a response. getRefresh finds the directive (the header first, then a meta tag in the
 * decoded body), getDelay reads its leading seconds, process sleeps the calling thread, and follow
 * replaces the transaction's request with a GET of the target and sends it through the user's
 * network context. The REFRESH pattern is applied to the same string for the delay and for the
 * URL, so both always come from one directive. Only the configured maximum is kept between calls.
 */
package com.dalvinia.net.http.processor;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.webperfcenter.net.Cookie;
import com.webperfcenter.util.TextFactory;

/**
 * Makes the virtual user follow a page that asks to be refreshed (a "Refresh: N; url=..." response
 * header or a &lt;meta http-equiv="refresh"&gt; tag) as a browser would: it stays on the page for
 * the N seconds, then requests the refresh URL (the page's own when none is named). A refresh
 * later than the maximum is not followed; the user stays on the page for the maximum.
 */
public class PageRefreshProcessor extends BaseActor implements TransactionProcessor
{
	/** @param max_wait_seconds the longest wait, in seconds */
	public PageRefreshProcessor(int max_wait_seconds)
	{
		_max_wait_seconds = max_wait_seconds;
	}

	public int getMaxWaitSeconds()
	{
		return _max_wait_seconds;
	}

	public int getPriorityClass()
	{
		return AFTER_RESPONSE;
	}

	public void process(HttpTransaction txn, UserState state)
	{
		String refresh = getRefresh(txn.getResponse());
		int delay = getDelay(refresh);
		if (delay < 0)
			return;
		try
		{
			// Multiplying by 1000L makes the product a long. Example with a maximum of 30: "5;
			// url=/next" sleeps 5 s then follows /next, while "60" sleeps 30 s and follows
			// nothing.
			Thread.sleep(Math.min(delay, _max_wait_seconds) * 1000L);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag the sleep cleared so the caller can still see it, and
			// abandons the refresh.
			Thread.currentThread().interrupt();
			return;
		}
		if (delay <= _max_wait_seconds)
			follow(txn, refresh, state);
	}

	/** The seconds the response asks to wait before a refresh ("5" or "5; url=..."), or -1 for none. */
	static int getRefreshDelay(HttpResponse response)
	{
		return getDelay(getRefresh(response));
	}

	private static int getDelay(String refresh)
	{
		Matcher m = refresh == null ? null : REFRESH.matcher(refresh);
		// lookingAt anchors at the start but allows trailing text. Only the first nine digits are
		// parsed, which keeps the result within int range: "1234567890" gives 123456789. Text not
		// starting with digits, such as "-5", gives -1.
		return m == null || !m.lookingAt() ? -1 : Integer.parseInt(m.group(1).substring(0, Math.min(m.group(1).length(), 9)));
	}

	/** The refresh the response asks for: its Refresh header, else the content of its meta refresh tag; null for none. */
	private static String getRefresh(HttpResponse response)
	{
		if (response == null)
			return null;
		HeaderSet headers = response.getHeaders();
		// The first Refresh header wins, its name matched case-insensitively; the body is not
		// decoded at all when one is present.
		for (int i = 0; i < headers.getNumberHeaders(); i++)
		{
			if ("Refresh".equalsIgnoreCase(headers.getHeaderName(i)))
				return headers.getHeaderValue(i).trim();
		}
		try
		{
			Matcher tag = META.matcher(ContentDecoder.decodeText(response));
			// Tags are examined in document order, and the first with both http-equiv=refresh and
			// a content attribute wins; CONTENT puts a double-quoted, single-quoted or unquoted
			// value into group 1, 2 or 3.
			while (tag.find())
			{
				Matcher content = CONTENT.matcher(tag.group());
				if (HTTP_EQUIV_REFRESH.matcher(tag.group()).find() && content.find())
					return (content.group(1) != null ? content.group(1) : content.group(2) != null ? content.group(2) : content.group(3)).trim();
			}
		}
		catch (ParsingException e)
		{
			// a body that cannot be decoded has no meta refresh
		}
		return null;
	}

	/**
	 * Sends the refresh URL as the page's request, as the user (through its network context, with
	 * its cookies and, when the server asks, the credentials the page was sent with; keeping the
	 * cookies the response sets): the transaction then holds the refresh's request and response.
	 */
	private static void follow(HttpTransaction txn, String refresh, UserState state)
	{
		Matcher m = REFRESH.matcher(refresh);
		// lookingAt must run before group() may be called; the same value already matched in
		// process, so it succeeds here.
		m.lookingAt();
		String page = txn.getRequest().getFullURL(txn.isSecure());
		String url = m.group(2) == null || m.group(2).trim().isEmpty() ? page : URI.create(page).resolve(m.group(2).trim()).toString();
		// The credentials are read from the old request before setRequest below replaces it;
		// afterwards its headers are no longer reachable through txn.
		FixedIdentity credentials = HttpAuthenticationScheme.decodeCredentials(
			txn.getRequest().getHeaders().getHeaderValueByID(HttpAuthenticationType.SERVER.getCredentialsHeader()));
		// The secure flag follows the new URL, so a refresh from http to https connects securely.
		txn.setSecure(new HttpUrl(url).isSecure());
		txn.setRequest(HttpRequestFactory.createGET(url));
		StringBuilder cookies = new StringBuilder();
		for (Map.Entry<String, String> cookie : state.getCookies().entrySet())
			cookies.append(cookies.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
		if (cookies.length() > 0)
			txn.getRequest().getHeaders().setHeader(HeaderID.COOKIE, cookies.toString());
		try
		{
			HttpResponse response = state.getNetworkContext().transact(txn, credentials, false, false);
			// Set-Cookie headers of the refresh response update the user's cookies; a cookie
			// without a value is stored as null.
			for (Cookie cookie : Cookie.parseSetCookieHeaders(response.getHeaders()))
				state.setCookieValue(new String(cookie.getName(), StandardCharsets.ISO_8859_1),
					cookie.getValue() == null ? null : new String(cookie.getValue(), StandardCharsets.ISO_8859_1));
		}
		catch (Exception e)
		{
			// Any failure, checked or not, is rethrown unchecked with the target URL, since
			// process declares no checked exceptions.
			throw new IllegalStateException("page refresh to " + url + " failed: " + e, e);
		}
	}

	public String getDescription()
	{
		return TextFactory.getText("PageRefreshProcessor.description", new Object[] { _max_wait_seconds });
	}

	/** A refresh value: the delay, then (after ';' or ',') the URL, "url=" and quotes optional. */
	private static final Pattern REFRESH = Pattern.compile("\\s*(\\d+)\\s*(?:[;,]\\s*(?:url\\s*=\\s*)?['\"]?([^'\"]*)['\"]?)?",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * The \b keeps values that merely begin with refresh, such as "refreshx", from matching.
	 */
	private static final Pattern HTTP_EQUIV_REFRESH = Pattern.compile("http-equiv\\s*=\\s*['\"]?refresh\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern CONTENT = Pattern.compile("content\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

	/**
	 * Upper bound in seconds both on how long process sleeps and on which delays are still
	 * followed.
	 */
	private final int _max_wait_seconds;
	private static final long serialVersionUID = 1L;
}
