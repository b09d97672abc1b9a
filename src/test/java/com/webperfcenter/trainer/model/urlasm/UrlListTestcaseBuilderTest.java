/*
 * Tests UrlListTestcaseBuilder against a local HttpServer started before each test on a free port
 * and stopped after it. The server answers any path with "page <path>" as text/plain. The builder
 * takes newline-separated URLs and turns each into a page holding the fetched response and
 * metrics. The tests also cover registration in the repository, the test case's duration, and a
 * connection failure recorded as status 0.
 */
package com.webperfcenter.trainer.model.urlasm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.trainer.model.HTTPTestCase;

/** Each listed URL becomes a page whose transaction holds the fetched response and metrics. */
class UrlListTestcaseBuilderTest
{
	HttpServer _server;
	String _base;

	@BeforeEach
	void startServer() throws Exception
	{
		// Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", x ->
		{
			byte[] body = ("page " + x.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", "text/plain");
			// The body length is known, so the response is sent with a fixed length.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		_server.start();
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	@AfterEach
	void stopServer()
	{
		// With a delay of 0, stop does not wait for open exchanges.
		_server.stop(0);
	}

	@Test
	void urlsBecomePagesWithResponses() throws Exception
	{
		WptRepository repository = new WptRepository();
		// The blank line between the two URLs adds no page, so there are two pages.
		HTTPTestCase testcase = new UrlListTestcaseBuilder(repository, "From URLs", _base + "/a.html\n\n" + _base + "/b.css\n").build();

		assertEquals(2, testcase.getWebPages().size());
		// Page 1 is b.css; its only transaction holds the response and metrics.
		HttpTransaction txn = testcase.getWebPages().get(1).getTransactions().get(0);
		assertNotNull(txn.getResponse());
		assertNotNull(txn.getMetrics());
		assertEquals(200, txn.getResponse().getStatusLine().getStatusCode());
		// The build registers the new test case in the repository.
		assertEquals(1, repository.getTestcaseList().size());
	}

	@Test
	void durationCoversTheFetching() throws Exception
	{
		// This context is added after start; as the longer matching path, "/slow" takes precedence
		// over "/" for this URL.
		_server.createContext("/slow", x ->
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			// A length of -1 sends the 200 status with no body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		HTTPTestCase testcase = new UrlListTestcaseBuilder(new WptRepository(), "Slow", _base + "/slow\n" + _base + "/a.html").build();

		// The test case's duration includes the 200 ms the server slept before answering.
		assertTrue(testcase.getDuration() >= 200, "duration " + testcase.getDuration());
	}

	@Test
	void unreachableUrlBecomesNetworkError() throws Exception
	{
		int port;
		// The port is closed again before use, so the connection is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = closed.getLocalPort();
		}
		HTTPTestCase testcase = new UrlListTestcaseBuilder(new WptRepository(), "Down", "http://127.0.0.1:" + port + "/x").build();

		HttpTransaction txn = testcase.getWebPages().get(0).getTransactions().get(0);
		// With no reply, the transaction still gets a response with status code 0 and still has
		// metrics.
		assertEquals(0, txn.getResponse().getStatusLine().getStatusCode());
		assertNotNull(txn.getMetrics());
	}
}
