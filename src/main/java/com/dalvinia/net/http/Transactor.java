/*
 * Does a one-off GET through a new NetworkContext with the default proxy setup and prompting off.
 * It returns decoded text for a 2xx status, and logs then returns null for anything else,
 * including exceptions.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.webperfcenter.util.Debug;

/**
 * Fetches small texts over HTTP.
 */
public class Transactor
{
	/** The body of a successful (2xx) response to a GET of the URL, as text; null on any failure. */
	public static String get(String url)
	{
		try
		{
			HttpTransaction txn = new HttpTransaction();
			txn.setSecure(new HttpUrl(url).isSecure());
			txn.setRequest(HttpRequestFactory.createGET(url));
			NetworkContext context = new NetworkContext(ProxyAddressFactoryFactory.createDefault());
			// With prompting off and no identity, a 401 or 407 comes back as the response instead
			// of opening a dialog.
			context.setPromptForCredentials(false);
			HttpResponse response = context.transact(txn);
			// Integer division groups the codes: 204 / 100 is 2 but 304 / 100 is 3, so only 200 to
			// 299 return text.
			if (response.getStatusLine().getStatusCode() / 100 == 2)
			{
				return ContentDecoder.decodeText(response);
			}
			Debug.log.out("Transactor.get() - " + url + ": " + response.getStatusLine());
		}
		catch (Exception e)
		{
			Debug.log.out("Transactor.get() - " + url + " failed", e);
		}
		return null;
	}
}
