/*
 * Starts the recording proxy with a testcase attached, sends one request through it for the URL a
 * launched browser is sent to, and checks that the proxy answers that page itself with the
 * recording-started text. It then checks that switching recording off drops the current testcase.
 * The ports are configured before Recorder.initialize, and the in-use port is read only after it.
 */
package com.webperfcenter.trainer.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import com.webperfcenter.browser.BrowserLaunchIntercept;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The recording proxy answers the page a launched browser is sent to, and once recording stops
 * no testcase is being built.
 */
class RecorderLaunchPagesTest
{
	@Test
	void answersTheSplashPageAndForgetsTheTestcaseWhenStopped() throws Exception
	{
		System.setProperty("wpicore.preferences", Files.createTempDirectory("rec").toString());
		SystemProperties.getInstance().setManualConfigurePorts(true);
		// With ports set manually to 0, the test never assumes a port number: the proxy address
		// comes from getInUseHttpPort after initialize.
		SystemProperties.getInstance().setPort(0);
		SystemProperties.getInstance().setSecurePort(0);
		Recorder recorder = Recorder.getInstance();
		try
		{
			Recorder.initialize();
			recorder.setTestcase(new HTTPTestCase("splash"));
			recorder.setRecording(true);
			HttpClient client = HttpClient.newBuilder()
				.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", recorder.getInUseHttpPort())))
				.connectTimeout(Duration.ofSeconds(5)).build();
			// The splash URL goes to the proxy and no server for it runs in this test, so a 200
			// with the recording-started text shows the proxy answered it.
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(BrowserLaunchIntercept.BROWSER_SPLASH_INTERCEPT.getUrl()))
				.timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			assertTrue(response.body().contains("Recording has started"), response.body());
			recorder.setRecording(false);
			assertNull(recorder.getCurrentTestcase());
		}
		finally
		{
			// Runs even when an assertion fails, so the recorder taken from getInstance is not
			// left recording.
			recorder.setRecording(false);
		}
	}
}
