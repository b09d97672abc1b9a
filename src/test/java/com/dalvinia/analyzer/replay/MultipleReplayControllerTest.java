package com.dalvinia.analyzer.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.replay.RecordedTTG;

/** A group replay waits the think times the replayer was given. */
class MultipleReplayControllerTest
{
	@Test
	void groupReplayWaitsRecordedThinkTimes() throws Exception
	{
		System.setProperty("wpicore.preferences", Files.createTempDirectory("multireplay").toString());
		List<Long> times = new CopyOnWriteArrayList<Long>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			times.add(System.currentTimeMillis());
			byte[] body = "<html>ok</html>".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Replayer replayer = Replayer.getInstance();
		try
		{
			HTTPTestCase testcase = new HTTPTestCase("tc");
			for (String path : new String[] { "/a.html", "/b.html" })
			{
				HttpTransaction txn = new HttpTransaction();
				txn.setRequest(HttpRequestFactory.createGET("http://127.0.0.1:" + server.getAddress().getPort() + path));
				WebPage page = new WebPage(txn);
				page.setTimeDelay(1500);
				testcase.add(page);
			}
			// as the advanced replay sets the chosen think time before starting the group
			replayer.setThinkTimeGenerator(new RecordedTTG());
			new MultipleReplayController(null, Arrays.asList(testcase)).run();
			assertEquals(2, times.size());
			assertTrue(times.get(1) - times.get(0) >= 1400, "the second page waits its recorded think time");
		}
		finally
		{
			replayer.setThinkTimeGenerator(null);
			server.stop(0);
		}
	}
}
