/*
 * Starts a throwaway HTTP server on a free loopback port that records each request path. It then
 * runs a RouteFinder thread against that server with one local address and no proxies. The test
 * checks that exactly one route is found, that it is direct and successful, and that it sent a
 * single request to /check.
 */
package com.dalvinia.net.http.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The route check against a local server. */
class RouteFinderTest
{
	@Test
	void directRouteIsCheckedWithoutProxies() throws Exception
	{
		List<String> requests = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// check URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x ->
		{
			requests.add(x.getRequestURI().getPath());
			// A length of -1 sends the 200 with no body, so the route check only has to read the
			// status.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		try
		{
			RouteFinder finder = new RouteFinder("http://127.0.0.1:" + server.getAddress().getPort() + "/check",
				Collections.singletonList(InetAddress.getLoopbackAddress()), Collections.emptyList(), false);
			finder.start();
			// The wait is capped at 10 s, so a hung check fails the assertions below instead of
			// blocking the whole run.
			finder.join(10000);
			assertEquals(1, finder.getRoutes().size());
			HttpRoute route = finder.getRoutes().get(0);
			assertFalse(route._proxy.useProxy());
			assertTrue(route._successful, () -> "failed: " + route._exception);
			assertEquals(Collections.singletonList("/check"), requests);
		}
		finally
		{
			server.stop(0);
		}
	}
}
