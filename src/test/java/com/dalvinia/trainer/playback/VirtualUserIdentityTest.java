/*
 * Checks that virtual users answer a Basic challenge with the testcase identity, whose name and
 * password come from a dataset, so each user gets its own row. A local HTTP server records the
 * Authorization header of every request. It returns 401 with a challenge unless the header matches
 * one of two accepted values. One recorded GET that carries other credentials is played by two
 * users that share one next-row map.
 */
package com.dalvinia.trainer.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.trainer.model.HTTPTestCase;

/** Virtual users answer a server's Basic challenge with the testcase's identity, each with its own dataset row. */
class VirtualUserIdentityTest
{
	@Test
	void eachUserAuthenticatesWithItsRowOfTheIdentityDataset() throws Exception
	{
		List<String> seen = new CopyOnWriteArrayList<String>();
		// Port 0 picks a free port, and the real port is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex ->
		{
			// String.valueOf turns a missing header into the text "null", which the final list
			// compares against.
			String credentials = ex.getRequestHeaders().getFirst("Authorization");
			seen.add(String.valueOf(credentials));
			boolean known = "Basic Ym9iOnQ0Mg==".equals(credentials) || "Basic Y2Fyb2w6dDQz".equals(credentials);
			if (!known)
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"secure\"");
			// A length of -1 sends the status with no response body.
			ex.sendResponseHeaders(known ? 200 : 401, -1);
			ex.close();
		});
		server.start();
		try
		{
			HttpTransaction recorded = new HttpTransaction();
			recorded.setRequest(HttpRequestFactory.createGET("http://127.0.0.1:" + server.getAddress().getPort() + "/secure/"));
			// the recorded credentials (alice:secret) give way to the identity
			recorded.getRequest().getHeaders().setHeader(new HeaderID("Authorization"), "Basic YWxpY2U6c2VjcmV0");
			HTTPTestCase testcase = new HTTPTestCase("tc");
			testcase.add(new WebPage(recorded));
			DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
			// The identity's name and password are read from the name and password columns of the
			// users dataset.
			testcase.setIdentity(null, new SimpleIdentity(new DatasetParameterSource(init, new ParamID("users", "name")),
				new DatasetParameterSource(init, new ParamID("users", "password")), null, null));
			DataSet users = new DataSet("users", new String[] { "name", "password" }, new String[][] { { "bob", "carol" }, { "t42", "t43" } });
			// Both users' providers share this one next-row map, so the second user takes the row
			// after the first user's instead of starting again.
			Map<String, Integer> next_rows = new HashMap<String, Integer>();
			for (int user = 0; user < 2; user++)
			{
				UserState state = new UserState();
				state.setParameterProvider(new ParameterProvider(Arrays.asList(users), next_rows));
				NetworkContext context = new NetworkContext(new NoProxyCalculator());
				// Prompting is off, so an unanswered challenge never waits for input.
				context.setPromptForCredentials(false);
				// The returned transaction is the final exchange, which must be 200 after the
				// challenge has been answered.
				HttpTransaction played = new VirtualUser(testcase, state).play(recorded, context, System.currentTimeMillis());
				assertEquals(200, played.getResponse().getStatusLine().getStatusCode());
			}
			// Each user sends two requests: the first without Authorization, which shows the
			// recorded header was dropped, and the second with its own row's credentials.
			assertEquals(Arrays.asList("null", "Basic Ym9iOnQ0Mg==", "null", "Basic Y2Fyb2w6dDQz"), seen);
		}
		finally
		{
			server.stop(0);
		}
	}
}
