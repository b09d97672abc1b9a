/*
 * Runs a local HTTP server and an HTTP client that goes through the recording proxy, then checks
 * what the recorder built into the testcase. Two requests close together must form the first page,
 * and a request after a pause must start a second page whose think time reflects the pause.
 * Because the proxy adds a transaction only after answering it, the test polls the testcase before
 * stopping recording and asserting. Recording and the server are both stopped in finally.
 */
package com.webperfcenter.trainer.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * Records an HTTP client's traffic through the recording proxy from a local server.
 */
class RecorderTest
{
	@Test
	void recordsPagesWithThinkTimeThroughTheProxy() throws Exception
	{
		System.setProperty("wpicore.preferences", Files.createTempDirectory("rec").toString());
		SystemProperties.getInstance().setManualConfigurePorts(true);
		SystemProperties.getInstance().setPort(0);
		SystemProperties.getInstance().setSecurePort(0);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A path ending in .png gets a small image/png body and every other path an HTML one, so
		// the client fetches a page, an image, then another page.
		server.createContext("/", exchange ->
		{
			boolean image = exchange.getRequestURI().getPath().endsWith(".png");
			byte[] body = (image ? "PNG" : "<html>hi</html>").getBytes();
			exchange.getResponseHeaders().add("Content-Type", image ? "image/png" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Recorder recorder = Recorder.getInstance();
		try
		{
			Recorder.initialize();
			HTTPTestCase testcase = new HTTPTestCase("recorded");
			recorder.setTestcase(testcase);
			recorder.setRecording(true);
			HttpClient client = HttpClient.newBuilder()
				.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", recorder.getInUseHttpPort())))
				.connectTimeout(Duration.ofSeconds(5)).build();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// PAUSE is not requested: it sleeps 300 ms, the gap the assertions below expect to
			// split the pages and to show as think time.
			for (String path : new String[] { "/index.html", "/logo.png", "PAUSE", "/next.html" })
			{
				if (path.equals("PAUSE"))
				{
					Thread.sleep(300);
					continue;
				}
				HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path))
					.timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(200, response.statusCode());
			}
			// the proxy reports a transaction once it has answered it: wait for the last one
			for (int waited = 0; waited < 5000 && (testcase.getNumberPages() < 2 || testcase.getPage(1).getTransactions().isEmpty()); waited += 50)
				Thread.sleep(50);
			recorder.setRecording(false);
			assertEquals(2, testcase.getNumberPages());
			// The first page holds /index.html and /logo.png; the second holds only /next.html.
			assertEquals(2, testcase.getPage(0).getTransactions().size());
			assertEquals(1, testcase.getPage(1).getTransactions().size());
			// A bound of 250 ms leaves 50 ms of slack under the 300 ms sleep for timing
			// differences.
			assertTrue(testcase.getPage(1).getTimeDelay() >= 250, "think time " + testcase.getPage(1).getTimeDelay());
			// Also expects the health report to flag that some traffic was recorded.
			assertTrue(recorder.getRecordingHealthInfo().getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED));
		}
		finally
		{
			// Stops recording and the server even when an assertion fails; a delay of 0 closes the
			// server without waiting for open exchanges.
			recorder.setRecording(false);
			server.stop(0);
		}
	}
}
