/*
 * Checks that, with proxy identities turned on, a virtual user answers a proxy's Basic challenge
 * with the testcase's fixed identity. A local HTTP server acts as the manual proxy. It records
 * each Proxy-Authorization header and replies 407 with a challenge until it sees the accepted
 * value, then 200.
 */
package com.dalvinia.trainer.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.proxy.ManualProxyAddressFactory;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

/** With "use the identity for proxies", a proxy's Basic challenge is answered with the testcase's identity. */
class VirtualUserProxyIdentityTest
{
	@Test
	void proxyThatAsksIsAnsweredWithTheIdentity() throws Exception
	{
		List<String> seen = new CopyOnWriteArrayList<String>();
		// The server never forwards anything and only judges the proxy credentials it receives.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex ->
		{
			String credentials = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			seen.add(String.valueOf(credentials));
			boolean known = "Basic YWxpY2U6c2VjcmV0".equals(credentials);
			if (!known)
				ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
			ex.sendResponseHeaders(known ? 200 : 407, -1);
			ex.close();
		});
		proxy.start();
		try
		{
			HttpTransaction recorded = new HttpTransaction();
			// The target host is a reserved example name, and the request goes to the proxy
			// configured below.
			recorded.setRequest(HttpRequestFactory.createGET("http://site.example/page"));
			HTTPTestCase testcase = new HTTPTestCase("tc");
			testcase.add(new WebPage(recorded));
			testcase.setIdentity(null, new FixedIdentity("alice", "secret", null, null));
			// Lets the identity answer proxy challenges as well as challenges from the site.
			testcase.setUseIdentitiesForProxy(true);
			// All requests go through the manual proxy at the local server's port, with the
			// remaining arguments left null or 0.
			NetworkContext context = new NetworkContext(new ManualProxyAddressFactory("127.0.0.1", proxy.getAddress().getPort(), null, 0, null));
			context.setPromptForCredentials(false);
			HttpTransaction played = new VirtualUser(testcase, new UserState()).play(recorded, context, System.currentTimeMillis());
			assertEquals(200, played.getResponse().getStatusLine().getStatusCode());
			// Two requests reach the proxy: the first without proxy credentials and the second
			// with the identity's credentials after the 407.
			assertEquals(Arrays.asList("null", "Basic YWxpY2U6c2VjcmV0"), seen);
		}
		finally
		{
			proxy.stop(0);
		}
	}
}
