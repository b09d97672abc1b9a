package com.dalvinia.net.http.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.browser.BrowserProxySettings;

/** A manual proxy configuration sends the client's requests through the proxy; none sends them directly. */
class ProxyRoutingTest
{
	static HttpServer answering(String who) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex ->
		{
			byte[] body = (who + " " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	static String get(iProxyAddressFactory proxies, HttpUrl url) throws Exception
	{
		HttpTransaction txn = new HttpTransaction();
		// The request is built in proxy form (absolute URL) only when the factory returns a proxy
		// address for this URL's host.
		txn.setRequest(HttpRequestFactory.createGET(url, proxies.getProxyAddress(url.getHost(), url.toString()) != null));
		HttpResponse response = new NetworkContext(proxies).transact(txn);
		// Only the first getDataLength bytes of the peeked array are content.
		return new String(response.getContent().peekByteArray(), 0, response.getContent().getDataLength(), StandardCharsets.UTF_8);
	}

	static String read(String url) throws Exception
	{
		// URL.openStream goes through the JVM's default ProxySelector, which the first test
		// replaces.
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void defaultConfigurationRoutesTheJdksConnections() throws Exception
	{
		HttpServer origin = answering("origin");
		HttpServer proxy = answering("proxy");
		// Both the old selector and the old preferences value are saved here so the finally block
		// can put them back.
		ProxySelector old = ProxySelector.getDefault();
		String old_prefs = System.getProperty("wpicore.preferences");
		System.setProperty("wpicore.preferences", Files.createTempDirectory("prefs").toString());
		try
		{
			// The adapter is given the previous selector, and from here on the JDK's URL
			// connections consult it.
			ProxySelector.setDefault(new ProxyAddressFactoryToSunProxySelectorAdapter(old));
			BrowserProxySettings settings = new BrowserProxySettings();
			settings.setName("corp");
			settings.setUseProxy(true);
			settings.setProxy("http", "127.0.0.1", proxy.getAddress().getPort());
			settings.setProxyExceptions(Arrays.asList("localhost"));
			assertTrue(ProxyConfigurationManager.getInstance().setDefaultConfiguration(settings));

			int port = origin.getAddress().getPort();
			assertEquals("proxy http://127.0.0.1:" + port + "/a", read("http://127.0.0.1:" + port + "/a"));
			assertEquals("origin /b", read("http://localhost:" + port + "/b"));
			// The assertion expects this change, made on the already-registered settings object,
			// to take effect without registering the settings again.
			settings.setUseProxy(false);
			assertEquals("origin /c", read("http://127.0.0.1:" + port + "/c"));
		}
		finally
		{
			ProxySelector.setDefault(old);
			if (old_prefs == null)
			{
				System.clearProperty("wpicore.preferences");
			}
			else
			{
				System.setProperty("wpicore.preferences", old_prefs);
			}
			origin.stop(0);
			proxy.stop(0);
		}
	}

	@Test
	void requestsGoDirectOrThroughTheConfiguredProxy() throws Exception
	{
		HttpServer origin = answering("origin");
		HttpServer proxy = answering("proxy");
		try
		{
			HttpUrl url = new HttpUrl("http://127.0.0.1:" + origin.getAddress().getPort() + "/a");
			assertEquals("origin /a", get(new NoProxyCalculator(), url));
			// With a null second address, the port check below shows that https URLs fall back to
			// the first proxy.
			ManualProxyAddressFactory manual = new ManualProxyAddressFactory("127.0.0.1", proxy.getAddress().getPort(), null, 0, null);
			assertEquals("proxy " + url, get(manual, url));

			// Ports 1 and 2 are never contacted; only the computed addresses are checked. The
			// second pair serves https, and hosts matching "*.intranet" get null, meaning direct.
			ManualProxyAddressFactory split = new ManualProxyAddressFactory("127.0.0.2", 1, "127.0.0.3", 2, Arrays.asList("*.intranet"));
			assertEquals("127.0.0.3", split.getProxyAddress("x", "https://x/").getHostString());
			assertEquals(proxy.getAddress().getPort(), manual.getProxyAddress("x", "https://x/").getPort());
			assertNull(split.getProxyAddress("wiki.intranet", "https://wiki.intranet/"));
			assertNull(new NoProxyCalculator().getProxyAddress("x", "http://x/"));
		}
		finally
		{
			origin.stop(0);
			proxy.stop(0);
		}
	}

	@Test
	void aRecordedRequestReachesTheProxyWithItsAbsoluteUrlAndTheProxysCredentials() throws Exception
	{
		List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex ->
		{
			seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Proxy-Authorization"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		proxy.start();
		try
		{
			BrowserProxySettings settings = new BrowserProxySettings();
			settings.setProxy("http", "127.0.0.1", proxy.getAddress().getPort());
			settings.setProxyCredentials(new FixedIdentity("pat", "pw", null, null));
			HttpTransaction txn = new HttpTransaction();
			// as recorded: the path in the request line, the host in the Host header
			txn.setRequest(HttpRequestFactory.createGET(new HttpUrl("http://127.0.0.1:9/a?b=1"), false));
			new NetworkContext(ProxyAddressFactoryFactory.create(settings)).transact(txn);
			// The proxy must see the full absolute URL and a Basic Proxy-Authorization header
			// built from the configured credentials.
			assertEquals(Arrays.asList("http://127.0.0.1:9/a?b=1 Basic cGF0OnB3"), seen);
		}
		finally
		{
			proxy.stop(0);
		}
	}

	@Test
	void savedProxyCredentialsKeepTheirDomain() throws Exception
	{
		File file = Files.createTempFile("proxies", ".properties").toFile();
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setName("corp");
		settings.setProxy("http", "127.0.0.1", 3128);
		settings.setProxyCredentials(new FixedIdentity("pat", "pw", "CORP", null));
		ProxyConfigurationManager manager = new ProxyConfigurationManager(file);
		manager.addConfiguration(settings);
		manager.saveConfiguration();

		ProxyConfigurationManager reloaded = new ProxyConfigurationManager(file);
		reloaded.load();
		// The domain must survive a write to the properties file and a fresh load from it.
		assertEquals("CORP", reloaded.getConfiguration("corp").getProxyCredentials().getDomain());
	}
}
