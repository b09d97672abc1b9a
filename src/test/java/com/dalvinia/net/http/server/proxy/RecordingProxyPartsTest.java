/*
 * Covers three parts of the recording proxy. The first is a generated certificate authority whose
 * host certificates TLS clients accept only when they trust that CA. The second is a URL intercept
 * that serves a canned response for a limited number of uses. The third is a block list of domains
 * and URL prefixes that is saved to and reloaded from a preferences directory.
 */
package com.dalvinia.net.http.server.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The recording proxy's certificate authority, URL intercepts and block list. */
class RecordingProxyPartsTest
{
	/**
	 * Builds an SSL context whose only trust anchor is the given CA. load(null, null) creates an
	 * empty in-memory keystore before the CA certificate is added.
	 */
	static SSLContext trusting(ProxyCertificateAuthority ca) throws Exception
	{
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca.getCACertificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	@Test
	void hostCertificateIsAcceptedByClientsTrustingTheCaOnly() throws Exception
	{
		ProxyCertificateAuthority ca = ProxyCertificateAuthority.create("Test CA");
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ca.getServerContext("127.0.0.1")));
		https.createContext("/", ex ->
		{
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		https.start();
		try
		{
			URL url = new URL("https://127.0.0.1:" + https.getAddress().getPort() + "/");
			HttpsURLConnection c = (HttpsURLConnection)url.openConnection();
			c.setSSLSocketFactory(trusting(ca).getSocketFactory());
			try (InputStream in = c.getInputStream())
			{
				assertEquals("ok", new String(in.readAllBytes()));
			}
			HttpsURLConnection other = (HttpsURLConnection)url.openConnection();
			// A second, independently created CA cannot validate the first CA's host certificate,
			// so the handshake fails.
			other.setSSLSocketFactory(trusting(ProxyCertificateAuthority.create("Other CA")).getSocketFactory());
			assertThrows(SSLHandshakeException.class, other::getInputStream);
		}
		finally
		{
			https.stop(0);
		}
	}

	@Test
	void interceptAnswersItsUrlForItsUsesOnly()
	{
		HttpResponse response = HttpResponseFactory.createOkBody(new byte[0]);
		// The intercept is allowed one use. A different query string does not match, the exact URL
		// gets the response once, and a repeat returns null because the use is spent.
		UrlIntercept intercept = new UrlIntercept("http://check/?c=1", response, 1);
		assertNull(intercept.intercept("http://check/?c=2"));
		assertEquals(response, intercept.intercept("http://check/?c=1"));
		assertNull(intercept.intercept("http://check/?c=1"));
		assertEquals(1, intercept.getUsageCount());
	}

	@Test
	void blockListMatchesSubdomainsAndUrlPrefixesAndKeepsUserEdits() throws Exception
	{
		File prefs = Files.createTempDirectory("prefs").toFile();
		File defaults = Files.createTempDirectory("defaults").toFile();
		GlobalBlockList list = new GlobalBlockList(prefs, defaults);
		list.getDomainList().setProperty("tracker.com", "");
		list.getURLList().setProperty("http://site/ads/", "");
		// A domain entry also covers its subdomains, but only at a dot boundary. "nottracker.com"
		// merely ends with the same letters, so it is not blocked.
		assertTrue(list.isBlocked("cdn.tracker.com", "http://cdn.tracker.com/x"));
		assertFalse(list.isBlocked("nottracker.com", "http://nottracker.com/"));
		assertTrue(list.isBlocked("site", "http://site/ads/1.gif"));
		assertFalse(list.isBlocked("site", "http://site/page"));

		// Saves the domain list to the preferences directory. A new list over the same directories
		// sees the entry only after loadFromFile.
		list.saveDomainList();
		GlobalBlockList reloaded = new GlobalBlockList(prefs, defaults);
		reloaded.loadFromFile();
		assertTrue(reloaded.isBlocked("tracker.com", null));
		// The defaults directory is empty, so reverting drops the user-added domain.
		reloaded.revertToDefaults();
		assertFalse(reloaded.isBlocked("tracker.com", null));
	}
}
