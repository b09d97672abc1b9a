/*
 * Runs the client against a JDK HttpServer bound to an ephemeral loopback port and rebuilt for
 * each test. It checks sending and measurement, bandwidth limiting, retrying with prompted
 * credentials, and the recording proxy. In the proxy test a MultiProtocolServer sits between a raw
 * socket, playing the browser, and that server, and reports each completed transaction to a
 * listener. The credentials prompt is held in a shared singleton, so the test that installs one
 * removes it in finally.
 */
package com.dalvinia.net.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.InteractiveCredentialsPrompt;
import com.dalvinia.net.http.auth.UiPromptAccess;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.util.Error;

/** The client and the recording proxy against a local JDK HTTP server. */
class NetworkClientTest
{
	/**
	 * Started fresh in startServer and stopped in stopServer; _base is its http URL with the
	 * chosen port.
	 */
	HttpServer _server;
	String _base;

	@BeforeEach
	void startServer() throws Exception
	{
		// Port 0 lets the OS pick a free port, which is read back to build _base.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/gz", x ->
		{
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(z))
			{
				// The reply echoes the Host header the client sent, so a test can check that the
				// client fills in both host and port.
				out.write(("hello " + x.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
			}
			x.getResponseHeaders().add("Content-Encoding", "gzip");
			x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			x.sendResponseHeaders(200, z.size());
			x.getResponseBody().write(z.toByteArray());
			x.close();
		});
		_server.createContext("/big", x ->
		{
			// A length of 0 makes the JDK server send a chunked response; the 3000 zero bytes
			// follow.
			x.sendResponseHeaders(200, 0); // chunked
			x.getResponseBody().write(new byte[3000]);
			x.close();
		});
		_server.start();
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	@AfterEach
	void stopServer()
	{
		_server.stop(0);
	}

	@Test
	void transactionIsSentAndMeasured() throws Exception
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpRequestFactory.createGET(_base + "/gz"));
		NetworkContext context = new NetworkContext(null);
		// The save delegate returns false, and the assertion message below shows this drops the
		// body.
		context.setContentSaveDelegate((t, r) -> false);
		HttpResponse response = context.transact(txn);
		assertSame(response, txn.getResponse());
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertNull(response.getBody(), "the save delegate dropped the body");
		// The response size counts headers and body together, so it exceeds the header length
		// alone.
		assertTrue(txn.getMetrics().getResponseSize() > response.getHeaders().getLength());
		assertEquals(txn.getRequest().getLength(), txn.getMetrics().getRequestSize());

		HttpTransaction kept = new HttpTransaction();
		kept.setRequest(HttpRequestFactory.createGET(_base + "/gz"));
		// Without a delegate the body is kept, and it decodes from gzip to the echoed Host value.
		new NetworkContext(null).transact(kept);
		assertEquals("hello 127.0.0.1:" + _server.getAddress().getPort(), ContentDecoder.decodeText(kept.getResponse()));
	}

	@Test
	void downloadIsHeldToTheSpeedLimit() throws Exception
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpRequestFactory.createGET(_base + "/big"));
		NetworkContext context = new NetworkContext(null);
		// 80000 bits per second is 10000 bytes per second, so 3000 bytes take about 300 ms; the
		// check allows down to 250 ms for timer slack.
		context.setIncomingBandwidthLimit(new NetworkSpeedSetting("slow", 80000)); // 10 KB/s
		context.transact(txn);
		assertEquals(3000, txn.getResponse().getContentLength());
		assertTrue(txn.getMetrics().getDuration() >= 250, "took " + txn.getMetrics().getDuration() + " ms");
	}

	@Test
	void challengedRequestIsSentAgainWithPromptedCredentials() throws Exception
	{
		List<String> sent = new CopyOnWriteArrayList<String>();
		// Answers 401 with a Basic challenge until the expected Authorization value arrives, and
		// records every value received; a length of -1 means no body.
		_server.createContext("/secret", x ->
		{
			String credentials = x.getRequestHeaders().getFirst("Authorization");
			// String.valueOf turns a missing header into the text null, as the first recorded
			// entry shows.
			sent.add(String.valueOf(credentials));
			boolean ok = "Basic dXNlcjpzZWNyZXQ=".equals(credentials); // user:secret
			if (!ok)
				x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
			x.sendResponseHeaders(ok ? 200 : 401, -1);
			x.close();
		});
		List<FixedIdentity> asked = new CopyOnWriteArrayList<FixedIdentity>();
		UiPromptAccess.INSTANCE.setInterativeCredentialPrompt(new InteractiveCredentialsPrompt()
		{
			public Thread getUiThread() { return null; }
			// The first prompt goes through replaceRejectedCredentials with null, so both paths
			// share one log, in which null is logged as an all-null identity.
			public FixedIdentity getCredentials(HttpAuthenticationScheme scheme, String message) { return replaceRejectedCredentials(null, scheme, message); }
			public FixedIdentity replaceRejectedCredentials(FixedIdentity rejected, HttpAuthenticationScheme scheme, String message)
			{
				asked.add(rejected == null ? new FixedIdentity(null, null, null, null) : rejected);
				// The first answer is wrong and every later one is right, so after the
				// unauthenticated first request the client must send two more.
				return asked.size() == 1 ? new FixedIdentity("user", "wrong", null, null) : new FixedIdentity("user", "secret", null, null);
			}
		});
		try
		{
			HttpTransaction txn = new HttpTransaction();
			txn.setRequest(HttpRequestFactory.createGET(_base + "/secret"));
			assertEquals(200, new NetworkContext(null).transact(txn).getStatusLine().getStatusCode());
			// asked for credentials, then for others in place of the rejected ones
			assertEquals(Arrays.asList(new FixedIdentity(null, null, null, null), new FixedIdentity("user", "wrong", null, null)), asked);
			assertEquals(Arrays.asList("null", "Basic dXNlcjp3cm9uZw==", "Basic dXNlcjpzZWNyZXQ="), sent);
		}
		finally
		{
			// Removed so that a later test does not meet this prompt.
			UiPromptAccess.INSTANCE.setInterativeCredentialPrompt(null);
		}
	}

	@Test
	void proxyForwardsAndReportsTransactions() throws Exception
	{
		BlockingQueue<HttpTransaction> recorded = new LinkedBlockingQueue<HttpTransaction>();
		MultiProtocolServer proxy = new MultiProtocolServer(new NetworkContext(null));
		proxy.addTransactionListener(new TransactionListener()
		{
			public void requestStarted(HttpTransaction t, ChannelConnectionHandler c) {}
			public void requestCompleted(HttpTransaction t, ChannelConnectionHandler c) {}
			public void responseStarted(HttpTransaction t, ChannelConnectionHandler c) {}
			public void transactionRestartedForCAN(HttpTransaction t, ChannelConnectionHandler c) {}
			public void transactionFailure(HttpTransaction t, ChannelConnectionHandler c, Error e) {}

			public void responseCompleted(HttpTransaction t, ChannelConnectionHandler c)
			{
				// The reported request is the same object that the connection's assembler built
				// from the browser's bytes.
				assertSame(t.getRequest(), ((ServerConnectionHandler)c).getAssembler().getMessage());
				recorded.add(t);
			}
		});
		proxy.start(0, 0);
		try (Socket browser = new Socket("127.0.0.1", proxy.getHttpPort()))
		{
			// The timeout stops a missing response from blocking the test indefinitely.
			browser.setSoTimeout(10000);
			OutputStream out = browser.getOutputStream();
			InputStream in = browser.getInputStream();
			for (int i = 0; i < 2; i++) // two requests on one kept-alive connection
			{
				// The absolute URL is the form sent to a proxy; Proxy-Connection asks for the
				// connection to stay open for the next request.
				out.write(("GET " + _base + "/gz HTTP/1.1\r\nProxy-Connection: keep-alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				HttpResponse response = HttpMessageParser.parseResponse(in, null);
				assertEquals(200, response.getStatusLine().getStatusCode());
				HttpTransaction txn = recorded.poll(10, TimeUnit.SECONDS);
				// The forwarded request line carries only the path, and the proxy-only header has
				// been removed, yet the full URL can still be recovered.
				assertEquals("/gz", txn.getRequest().getRequestLine().getUrl().toString());
				assertEquals(-1, txn.getRequest().getHeaders().findHeaderByID(new HeaderID("Proxy-Connection")));
				assertEquals(_base + "/gz", txn.getRequest().getFullURL(false));
				// The browser received exactly the bytes that were recorded.
				assertArrayEquals(response.toBytes(), txn.getResponse().toBytes());
			}
			// Requests to /i are answered by the proxy with the canned x body instead of being
			// forwarded.
			proxy.registerIntercept(new UrlIntercept(_base + "/i", HttpResponseFactory.createOkBody(new byte[] { 'x' }), 1));
			out.write(("GET " + _base + "/i HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			assertEquals("x", new String(HttpMessageParser.parseResponse(in, null).getBody().peekBytes(), StandardCharsets.ISO_8859_1));
			// No listener callback follows for the intercepted request within 200 ms.
			assertNull(recorded.poll(200, TimeUnit.MILLISECONDS), "an intercepted request is not recorded");
		}
		finally
		{
			// Stopped even on failure, so the proxy's port and threads are released.
			proxy.stop();
		}
	}
}
