/*
 * Drives the Replayer singleton against one local HTTP server shared by every test. The tests
 * cover stepped and HTTP testcases, think times, status validation, cookie processors, edited
 * request bodies, datasets and single-page mode. The server answers every path with a small HTML
 * page, or with 404 when the path contains "missing". It keeps the last query, cookie and body in
 * static fields that tests inspect after a replay. Each test sets up the singleton with
 * setTestcase and mode setters and then waits for the replay to stop. Settings such as play mode
 * and think time generator stay on the singleton between tests, so tests that change them put them
 * back.
 */
package com.dalvinia.analyzer.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.net.http.parsing.HttpMessageParser;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.CookieAssemblyDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.ValidationError;
import com.webperfcenter.trainer.model.replay.CappedTTG;
import com.webperfcenter.trainer.model.replay.RecordedTTG;
import com.dalvinia.util.Duration;

/**
 * Replays small testcases against a local server.
 */
class ReplayerTest
{
	@BeforeAll
	static void start() throws Exception
	{
		// Preferences are kept in a temporary directory for the whole class.
		System.setProperty("wpicore.preferences", Files.createTempDirectory("replay").toString());
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", exchange ->
		{
			// A path containing "missing" gets a 404, which tests use to cause a status error or
			// to check that one is accepted.
			boolean missing = exchange.getRequestURI().getPath().contains("missing");
			_last_query = exchange.getRequestURI().getQuery();
			_last_cookie = exchange.getRequestHeaders().getFirst("Cookie");
			// ISO-8859-1 maps each byte to one char, so the body string has exactly as many chars
			// as bytes were received.
			_last_body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] body = "<html>ok</html>".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		_server.start();
	}

	@AfterAll
	static void stop()
	{
		_server.stop(0);
	}

	/**
	 * Builds an HTTP testcase with one GET page per path, every page carrying the same think delay
	 * in milliseconds.
	 */
	private static HTTPTestCase testcase(long think_ms, String... paths)
	{
		HTTPTestCase testcase = new HTTPTestCase("tc");
		for (String path : paths)
		{
			HttpTransaction txn = new HttpTransaction();
			txn.setRequest(HttpRequestFactory.createGET("http://127.0.0.1:" + _server.getAddress().getPort() + path));
			WebPage page = new WebPage(txn);
			page.setTimeDelay(think_ms);
			testcase.add(page);
		}
		return testcase;
	}

	private static void playAndWait(Replayer replayer) throws Exception
	{
		// The listener is registered before play(), so a replay that stops quickly is still
		// counted.
		CountDownLatch stopped = new CountDownLatch(1);
		BaseReplayListener listener = new BaseReplayListener()
		{
			public void replayStopped()
			{
				stopped.countDown();
			}
		};
		replayer.addReplayerListener(listener);
		replayer.play();
		// The test fails if the replay has not stopped within 10 seconds.
		assertTrue(stopped.await(10, TimeUnit.SECONDS));
		// Removing the listener keeps later replays on the singleton from counting down a latch
		// that no one waits on.
		replayer.removeReplayerListener(listener);
	}

	@Test
	void steppedTestcaseIsPlayedByABrowserVirtualUser() throws Exception
	{
		SteppedTestcase tc = new SteppedTestcase();
		// The testcase holds a single step with a back action, which needs a browser to run.
		tc.moveSteps(java.util.Collections.singletonList(new SingleActionStep(new BackAction())), null, SteppedTestcase.INTO);
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(null, tc);
		replayer.setBrowserSpecification(null);
		// no chromedriver: the browser cannot start, so the step is recorded as failed
		System.setProperty("webdriver.chrome.driver", "/nonexistent/chromedriver");
		try
		{
			playAndWait(replayer);
		}
		finally
		{
			System.clearProperty("webdriver.chrome.driver");
		}
		// The one failed step is counted once in the testcase's last replay and once in the
		// replayer's result.
		assertEquals(1, tc.getLastReplay().getErrors().size());
		assertEquals(1, replayer.getResult().getErrors().size());
	}

	@Test
	void thinkStepFollowsTheThinkTimeGeneratorAndStop() throws Exception
	{
		ThinkAction think = new ThinkAction();
		// The 15-second think step is longer than either 5-second limit below. Finishing within a
		// limit therefore shows the wait was skipped or cut short.
		think.setDuration(Duration.millisecondsToDuration(15000));
		SteppedTestcase tc = new SteppedTestcase();
		tc.moveSteps(java.util.Collections.singletonList(new SingleActionStep(think)), null, SteppedTestcase.INTO);
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(null, tc);
		replayer.setBrowserSpecification(null);
		// Fast mode off and interactive play mode. Between the two runs below, only the generator
		// changes.
		replayer.setFastMode(false);
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
		try
		{
			// replayed without think times, the think step takes no time
			replayer.setThinkTimeGenerator(new CappedTTG(Duration.NO_DELAY));
			long start = System.currentTimeMillis();
			playAndWait(replayer);
			assertTrue(System.currentTimeMillis() - start < 5000, "no think time");

			// with its think time, a stop ends it
			replayer.setThinkTimeGenerator(new RecordedTTG());
			start = System.currentTimeMillis();
			// Here play() is called directly, not through playAndWait, because the replay has to
			// be stopped while it is still thinking.
			replayer.play();
			// Polls every 20 ms, for up to 5 seconds, until the replayer reports that it is in the
			// think step.
			while (!replayer.isThinking() && System.currentTimeMillis() - start < 5000)
				Thread.sleep(20);
			assertTrue(replayer.isThinking());
			replayer.requestStop();
			replayer.waitForStop();
			// The time is measured from before play(). The 15 s think time would far exceed 5 s,
			// so the stop cut the wait short.
			assertTrue(System.currentTimeMillis() - start < 5000, "stopped while thinking");
		}
		finally
		{
			replayer.setThinkTimeGenerator(null);
		}
	}

	@Test
	void replayRecordsTimingsThinkTimesAndStatusErrors() throws Exception
	{
		Replayer replayer = Replayer.getInstance();
		// Two pages with 200 ms think time each; the second path contains "missing" and so gets a
		// 404.
		HTTPTestCase source = testcase(200, "/a.html", "/missing.html");
		replayer.setTestcase(null, source);
		replayer.setFastMode(false);
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
		long start = System.currentTimeMillis();
		playAndWait(replayer);
		// At least one 200 ms think time must have passed between play and stop.
		assertTrue(System.currentTimeMillis() - start >= 200, "think time honoured");
		// The replayed pages and their results are read from the replay testcase; the source
		// testcase only has its replay count checked.
		HTTPTestCase replayed = replayer.getReplayTestcase();
		assertEquals(2, replayed.getNumberPages());
		HttpTransaction ok = replayed.getPage(0).getPageTransaction();
		assertEquals(200, ok.getResponse().getStatusLine().getStatusCode());
		assertNotNull(ok.getMetrics());
		assertNull(ok.getError());
		// The 404 page carries a ValidationError, and it is the only error in the result.
		assertTrue(replayed.getPage(1).getPageTransaction().getError() instanceof ValidationError);
		assertEquals(1, replayer.getResult().getErrors().size());
		assertEquals(1, source.getNumberReplays());
		assertTrue(replayer.isStopped());
	}

	@Test
	void eachReplayIsFoundByTheNameItsReportAsksFor() throws Exception
	{
		Replayer replayer = Replayer.getInstance();
		HTTPTestCase source = testcase(0, "/a.html");
		replayer.setTestcase(null, source);
		playAndWait(replayer);
		// Two replays of the same source give two separate replay objects, and each must be found
		// again below.
		HTTPTestCaseReplay first = replayer.getReplay();
		playAndWait(replayer);
		HTTPTestCaseReplay second = replayer.getReplay();
		// a testcase report's input names its replay by the replay testcase's name (OpenReportHandler)
		assertSame(first, source.getReplay(first.getTestcase().getName()));
		assertSame(second, source.getReplay(second.getTestcase().getName()));
	}

	@Test
	void statusAsRecordedOrAcceptedIsNoFailure() throws Exception
	{
		Replayer replayer = Replayer.getInstance();
		HTTPTestCase source = testcase(0, "/missing-recorded.ico", "/missing-accepted.html");
		HttpTransaction recorded = source.getPage(0).getPageTransaction();
		// Page 0 is given a recorded 404 response, so a replayed 404 matches the recording.
		recorded.setResponse(new HttpResponse(new StatusLine(HttpVersion.V11, 404, "Not Found"), new HeaderSet(), null));
		// Page 1 has no recorded response, but it has a validator whose list accepts both 200 and
		// 404.
		source.getPage(1).getPageTransaction().getValidators().addActor(new FreeformStatusValidator("200, 404"));
		replayer.setTestcase(null, source);
		playAndWait(replayer);
		assertNull(replayer.getReplayTestcase().getPage(0).getPageTransaction().getError());
		assertNull(replayer.getReplayTestcase().getPage(1).getPageTransaction().getError());
		// Neither page adds an error to the result.
		assertEquals(0, replayer.getResult().getErrors().size());
	}

	@Test
	void cookieProcessorsCookieIsSent() throws Exception
	{
		HTTPTestCase source = testcase(0, "/a.html");
		// The fixed value carries a path attribute. The check below expects only the name=value
		// pair in the request's Cookie header.
		source.getPage(0).getPageTransaction().getProcessors().addActor(new CookieProcessor(
			new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "flavour=mint; path=/"), TransactionProcessor.BEFORE_REQUEST));
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(null, source);
		playAndWait(replayer);
		assertEquals("flavour=mint", _last_cookie);
	}

	@Test
	void cookieFedByAnEmbeddedExtractorSendsTheExtractedValue() throws Exception
	{
		HTTPTestCase source = testcase(0, "/a.html", "/b.html");
		DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
		// Extracts the first text between <html> and </html> in the response content into the user
		// state variable "*value", which the UserStateSource reads back. For this server's page
		// the extracted text is "ok".
		EmbeddedExtractorDataSource value = new EmbeddedExtractorDataSource(init, new StringDelimitedExtractor("<html>".getBytes(),
			"</html>".getBytes(), 1, null, "*value", HttpMessageFilters.CONTENT), new UserStateSource(init, "*value"));
		// The cookie is built from the name "promo" and the extracted value and is set after page
		// 0's response. It therefore goes out with the request for page 1, the last request the
		// server records.
		source.getPage(0).getPageTransaction().getProcessors().addActor(new CookieProcessor(new CookieAssemblyDataSource(init,
			new FixedValueSource(init, "promo"), value, null, null, null), TransactionProcessor.AFTER_RESPONSE));
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(null, source);
		playAndWait(replayer);
		assertNull(replayer.getReplayTestcase().getPage(0).getPageTransaction().getError());
		assertEquals("promo=ok", _last_cookie);
	}

	@Test
	void changedFieldValueIsSentWithItsRealLength() throws Exception
	{
		// The recorded POST declares Content-Length 10, the length of the body name=carol.
		String recorded = "POST /form HTTP/1.1\r\nHost: 127.0.0.1:" + _server.getAddress().getPort()
			+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 10\r\n\r\nname=carol";
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(HttpMessageParser.parseRequest(new ByteArrayInputStream(recorded.getBytes(StandardCharsets.ISO_8859_1))));
		DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
		// The five characters of carol are replaced with zed, which shortens the body to 8 bytes.
		txn.setRequestDataSource((RequestDataSource)new FixedValueSource(init, recorded).replaceRegion(recorded.indexOf("carol"), 5,
			new FixedValueSource(init, "zed"), DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH));
		HTTPTestCase source = new HTTPTestCase("form");
		source.add(new WebPage(txn));
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(null, source);
		playAndWait(replayer);
		assertNull(replayer.getReplayTestcase().getPage(0).getPageTransaction().getError());
		// The server receives exactly name=zed, so the length sent follows the new 8-byte body,
		// not the recorded 10.
		assertEquals("name=zed", _last_body);
	}

	@Test
	void datasetAddedAfterAReplayIsUsedByTheNext() throws Exception
	{
		// The repository is backed by a temporary file and receives a dataset between the two
		// replays.
		WptRepository repository = new WptRepository(Files.createTempFile("replay", ".wpt").toFile());
		HTTPTestCase source = testcase(0, "/find?name=carol");
		Replayer replayer = Replayer.getInstance();
		// The singleton's parameter provider is reset before the first replay. The test then
		// checks that a dataset added after that replay still reaches the second one.
		replayer.resetParameterProvider();
		replayer.setTestcase(repository, source);
		playAndWait(replayer);
		repository.addDataset(new DataSet("people", new String[] { "name" }, new String[][] { { "zed" } }));
		HttpTransaction txn = source.getPage(0).getPageTransaction();
		String request = txn.getRequestDataSource().toString();
		// The value carol in the request text is replaced with the name column of the people
		// dataset, whose only row holds zed.
		txn.setRequestDataSource((RequestDataSource)txn.getRequestDataSource().replaceRegion(request.indexOf("carol"), 5,
			new DatasetParameterSource(DataSourceInitializer.createUserInitiatedContext(), new ParamID("people", "name")),
			DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH));
		playAndWait(replayer);
		assertNull(replayer.getReplayTestcase().getPage(0).getPageTransaction().getError());
		// The second replay sends the dataset's value in the query.
		assertEquals("name=zed", _last_query);
	}

	@Test
	void singlePageModePausesThenStopEnds() throws Exception
	{
		Replayer replayer = Replayer.getInstance();
		// Two pages with 5 seconds of think time each. A stop that waited out the think time would
		// exceed the 4-second limit below.
		replayer.setTestcase(null, testcase(5000, "/a.html", "/b.html"));
		// Single-page mode is expected to pause after the first page, as the checks below show.
		replayer.setPlayMode(PlayMode.SINGLE_PAGE);
		CountDownLatch paused = new CountDownLatch(1);
		BaseReplayListener listener = new BaseReplayListener()
		{
			public void replayPaused()
			{
				paused.countDown();
			}
		};
		replayer.addReplayerListener(listener);
		replayer.play();
		assertTrue(paused.await(10, TimeUnit.SECONDS));
		replayer.removeReplayerListener(listener);
		assertTrue(replayer.isPaused());
		// Index 0, the first page, is the last one completed.
		assertEquals(0, replayer.getLastCompletedPage());
		long start = System.currentTimeMillis();
		replayer.requestStop();
		replayer.waitForStop();
		assertTrue(System.currentTimeMillis() - start < 4000, "stop does not wait out the think time");
		assertTrue(replayer.isStopped());
		// Only the first page was replayed before the stop.
		assertEquals(1, replayer.getReplayTestcase().getNumberPages());
		// Restores the default play mode on the shared singleton for later tests.
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
	}

	/**
	 * Shared by all tests; started once before them and stopped after them.
	 */
	private static HttpServer _server;
	/**
	 * Each of these fields is written by the server's handler thread and read by the test thread,
	 * hence volatile. Each holds only the value from the most recent request.
	 */
	private static volatile String _last_body;
	private static volatile String _last_cookie;
	private static volatile String _last_query;
}
