/*
 * Checks that a certificate manager keeps a signing CA in a directory and builds server TLS
 * contexts whose host certificates a client accepts when it trusts only that CA, and that a
 * certificate store kept in a file remembers what is added to it. The first test builds a trust
 * store that holds just the CA. It then runs one handshake between a loopback server socket and a
 * client with HTTPS name checking, and reads the names in the host certificate. The second test
 * reopens the store file to see an added certificate persist.
 */
package com.webperfcenter.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The recording CA, kept in a file, signs host certificates that a client trusting the CA accepts. */
class ServerCertificateManagerTest
{
	@Test
	void hostCertificateIsTrustedThroughTheCA(@TempDir Path dir) throws Exception
	{
		ServerCertificateManager manager = new ServerCertificateManager(dir.toFile());
		X509Certificate ca = manager.getCACertificate();
		// A non-negative path length from getBasicConstraints means the certificate is marked as a
		// CA.
		assertTrue(ca.getBasicConstraints() >= 0, "the CA may sign");
		ServerCertificateManager reloaded = new ServerCertificateManager(dir.toFile());
		assertEquals(ca, reloaded.getCACertificate(), "made once, then read from its file");

		// An empty in-memory PKCS12 store (loaded from a null stream) that holds only the CA, so
		// the handshake succeeds only if the host certificate chains to it.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);

		// Port 0 takes a free port on loopback, and a backlog of one is enough for the single
		// client.
		try (SSLServerSocket server = (SSLServerSocket)reloaded.getServerContext("localhost").getServerSocketFactory()
			.createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread accept = new Thread(() ->
			{
				// The accept thread runs the server half of the handshake, which the client's
				// startHandshake needs in order to finish.
				try (SSLSocket s = (SSLSocket)server.accept())
				{
					s.startHandshake();
				}
				catch (Exception e)
				{
					// the client side reports failures
				}
			});
			accept.start();
			try (SSLSocket socket = (SSLSocket)client.getSocketFactory().createSocket("localhost", server.getLocalPort()))
			{
				javax.net.ssl.SSLParameters params = socket.getSSLParameters();
				// HTTPS endpoint identification makes the client also reject a certificate whose
				// names do not match localhost.
				params.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(params);
				socket.startHandshake();
				X509Certificate host = (X509Certificate)socket.getSession().getPeerCertificates()[0];
				assertTrue(host.getSubjectAlternativeNames().toString().contains("localhost"));
			}
			// The wait is bounded to ten seconds, so a stuck server thread cannot hang the test.
			accept.join(10000);
		}
		assertTrue(new File(dir.toFile(), "ca.p12").exists());
	}

	@Test
	void systemStoreRemembersAddedCertificates(@TempDir Path dir) throws Exception
	{
		X509Certificate ca = new ServerCertificateManager(dir.toFile()).getCACertificate();
		SystemCertificateStore store = new SystemCertificateStore(new File(dir.toFile(), "roots.p12"), "PKCS12", "pw".toCharArray());
		assertFalse(store.containsCertificate(ca));
		store.addCertificate("recording", ca);
		// A new store object on the same file and password finds the CA, so addCertificate wrote
		// it to the file.
		assertTrue(new SystemCertificateStore(new File(dir.toFile(), "roots.p12"), "PKCS12", "pw".toCharArray()).containsCertificate(ca));
	}
}
