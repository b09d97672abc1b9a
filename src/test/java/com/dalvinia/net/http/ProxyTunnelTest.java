/*
 * Sends https requests through a minimal proxy built on a plain ServerSocket to check how the
 * client handles the proxy's answer to CONNECT. In the first test the proxy answers 200 with no
 * Content-Length and then relays bytes both ways to an HttpsServer. That server's certificate
 * comes from a test CA, and the default SSLContext is made to trust it only for the duration of
 * the test. In the second test the proxy answers every CONNECT with 407, and the credentials
 * prompt must be shown the refused identity. Both proxy threads are daemons, so they cannot keep
 * the JVM alive.
 */
package com.dalvinia.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.InteractiveCredentialsPrompt;
import com.dalvinia.net.http.auth.UiPromptAccess;
import com.dalvinia.net.http.proxy.ManualProxyAddressFactory;
import com.dalvinia.net.http.server.proxy.ProxyCertificateAuthority;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Secure requests through a proxy: its answers to CONNECT. */
class ProxyTunnelTest
{
	@Test
	void tunnelAnsweredWithoutContentLengthIsUsedAtOnce() throws Exception
	{
		ProxyCertificateAuthority ca = ProxyCertificateAuthority.create("Test CA");
		HttpsServer origin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.setHttpsConfigurator(new HttpsConfigurator(ca.getServerContext("127.0.0.1")));
		origin.createContext("/", ex ->
		{
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		origin.start();
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread tunnel = new Thread(() ->
		{
			try (Socket client = proxy.accept(); Socket server = new Socket("127.0.0.1", origin.getAddress().getPort()))
			{
				InputStream in = client.getInputStream();
				// Skips the CONNECT request by reading up to the blank line that ends its headers;
				// matched counts how much of CRLF CRLF has been seen and falls back to 0 on any
				// other byte.
				for (int matched = 0; matched < 4; )
					matched = in.read() == "\r\n\r\n".charAt(matched) ? matched + 1 : 0;
				// There is no Content-Length, so the client must start TLS right away instead of
				// waiting for a body.
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				// Copies client bytes to the origin on its own thread while this thread copies
				// origin bytes to the client, so both directions flow at once.
				Thread up = new Thread(() ->
				{
					try
					{
						in.transferTo(server.getOutputStream());
					}
					catch (IOException e)
					{
					}
				});
				up.setDaemon(true);
				up.start();
				server.getInputStream().transferTo(client.getOutputStream());
			}
			catch (IOException e)
			{
			}
		});
		tunnel.setDaemon(true);
		tunnel.start();
		// The process-wide default is swapped here and restored in finally, so other tests keep
		// the JDK trust store.
		SSLContext old = SSLContext.getDefault();
		try
		{
			// An empty PKCS12 store is given only the test CA, so the trust manager accepts the
			// origin's certificate.
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("ca", ca.getCACertificate());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, tmf.getTrustManagers(), null);
			SSLContext.setDefault(trusting);
			HttpTransaction txn = new HttpTransaction();
			txn.setSecure(true);
			txn.setRequest(HttpRequestFactory.createGET(new HttpUrl("https://127.0.0.1:" + origin.getAddress().getPort() + "/"), false));
			NetworkContext context = new NetworkContext(new ManualProxyAddressFactory(null, 0, "127.0.0.1", proxy.getLocalPort(), null));
			// The preemptive timeout fails the test if the client waits for a CONNECT body that
			// never arrives.
			HttpResponse response = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> context.transact(txn));
			// Only the first getDataLength bytes of the content array hold data.
			assertEquals("ok", new String(response.getContent().peekByteArray(), 0, response.getContent().getDataLength(), StandardCharsets.UTF_8));
		}
		finally
		{
			SSLContext.setDefault(old);
			proxy.close();
			origin.stop(0);
		}
	}

	@Test
	void tunnelProxyRefusingPasswordPromptsWithTheRefusedOnes() throws Exception
	{
		ServerSocket proxy = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Thread refuser = new Thread(() ->
		{
			for (;;)
			{
				// Every connection gets the same 407 with a Basic challenge and an empty body, so
				// all credentials are refused; the loop ends when close() makes accept throw.
				try (Socket client = proxy.accept())
				{
					InputStream in = client.getInputStream();
					for (int matched = 0; matched < 4; )
						matched = in.read() == "\r\n\r\n".charAt(matched) ? matched + 1 : 0;
					client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\n"
						+ "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				catch (IOException e)
				{
					return;
				}
			}
		});
		refuser.setDaemon(true);
		refuser.start();
		List<FixedIdentity> asked = new CopyOnWriteArrayList<FixedIdentity>();
		UiPromptAccess.INSTANCE.setInterativeCredentialPrompt(new InteractiveCredentialsPrompt()
		{
			public Thread getUiThread() { return null; }
			public FixedIdentity getCredentials(HttpAuthenticationScheme scheme, String message) { return replaceRejectedCredentials(null, scheme, message); }
			public FixedIdentity replaceRejectedCredentials(FixedIdentity rejected, HttpAuthenticationScheme scheme, String message)
			{
				asked.add(rejected == null ? new FixedIdentity(null, null, null, null) : rejected);
				// Once the wrong password has been refused, returning null gives up, and transact
				// then hands back the 407 response.
				return asked.size() == 1 ? new FixedIdentity("user", "wrong", null, null) : null;
			}
		});
		try
		{
			HttpTransaction txn = new HttpTransaction();
			txn.setSecure(true);
			// Port 1 is never contacted, because the proxy refuses before any tunnel exists.
			txn.setRequest(HttpRequestFactory.createGET(new HttpUrl("https://127.0.0.1:1/"), false));
			NetworkContext context = new NetworkContext(new ManualProxyAddressFactory(null, 0, "127.0.0.1", proxy.getLocalPort(), null));
			assertEquals(407, context.transact(txn).getStatusLine().getStatusCode());
			// the second prompt names the credentials the proxy refused
			assertEquals(Arrays.asList(new FixedIdentity(null, null, null, null), new FixedIdentity("user", "wrong", null, null)), asked);
		}
		finally
		{
			UiPromptAccess.INSTANCE.setInterativeCredentialPrompt(null);
			// Closing the socket also ends the refuser thread through its accept failure.
			proxy.close();
		}
	}
}
