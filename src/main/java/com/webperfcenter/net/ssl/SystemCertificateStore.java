/*
 * Reads and writes a key store file of trusted certificates, given its type and password. Every
 * call loads the file afresh, so nothing is cached between calls and changes made to the file in
 * between are seen. A missing file counts as an empty store, so the first addCertificate writes a
 * new file.
 */
package com.webperfcenter.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A store of trusted root certificates kept in a key store file (a browser's or the system's).
 */
public class SystemCertificateStore
{
	public SystemCertificateStore(File file, String type, char[] password)
	{
		_file = file;
		_type = type;
		_password = password;
	}

	public boolean containsCertificate(X509Certificate cert) throws IOException, GeneralSecurityException
	{
		// KeyStore.getCertificateAlias returns the alias of a matching entry or null, so this
		// checks by certificate, not by alias.
		return load().getCertificateAlias(cert) != null;
	}

	/** Adds the certificate as trusted under the alias and saves the store. */
	public void addCertificate(String alias, Certificate cert) throws IOException, GeneralSecurityException
	{
		KeyStore store = load();
		store.setCertificateEntry(alias, cert);
		// The whole store, new entry included, is written back over the file.
		try (OutputStream out = new FileOutputStream(_file))
		{
			store.store(out, _password);
		}
	}

	private KeyStore load() throws IOException, GeneralSecurityException
	{
		KeyStore store = KeyStore.getInstance(_type);
		if (_file.exists())
		{
			try (InputStream in = new FileInputStream(_file))
			{
				store.load(in, _password);
			}
		}
		else
		{
			store.load(null, _password);
		}
		return store;
	}

	private final File _file;
	private final String _type;
	private final char[] _password;
}
