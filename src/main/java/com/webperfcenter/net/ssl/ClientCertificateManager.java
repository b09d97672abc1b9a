/*
 * Manages a directory of certificate files and a properties file of settings kept in the same
 * directory. Settings are loaded once in the constructor, and every setter rewrites the whole
 * properties file at once through set. A single shared instance is created lazily at the
 * preferences location; the package-private constructor accepts any directory. Certificates are
 * checked by loading them as PKCS12 keystores, either one by name or every row of a named dataset
 * given earlier through setDatasets.
 */
package com.webperfcenter.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The client certificates (PKCS#12 files) kept for recording and replay, and how replays use them:
 * {@link #getPlaybackStyle()} 0 none, 1 the recording certificate, 2 a certificate per virtual
 * user named in a dataset column. The settings are kept beside the files.
 */
public class ClientCertificateManager
{
	/** The name shown for "no certificate". */
	public static final String NONE = "None";

	ClientCertificateManager(File directory)
	{
		_dir = directory;
		File file = new File(_dir, SETTINGS_FILE);
		// A missing settings file leaves every setting at its default; an unreadable one is logged
		// and also leaves the defaults.
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				_settings.load(in);
			}
			catch (IOException e)
			{
				Debug.log.out("ClientCertificateManager - unreadable settings " + file, e);
			}
		}
	}

	public static synchronized ClientCertificateManager getInstance()
	{
		// Synchronized, so concurrent first calls create only one instance.
		if (_instance == null)
		{
			_instance = new ClientCertificateManager(new File(SystemProperties.getPreferencesFile("client-certificates")));
		}
		return _instance;
	}

	/** Names of the certificate files kept, sorted when asked. */
	public String[] getKeyStoreFilenames(boolean sorted)
	{
		// Everything in the directory except the settings file is listed as a certificate,
		// whatever its extension.
		String[] names = _dir.list((dir, name) -> !name.equals(SETTINGS_FILE));
		// File.list returns null when the directory does not exist yet; that becomes an empty
		// array.
		if (names == null) names = new String[0];
		if (sorted) Arrays.sort(names);
		return names;
	}

	/** Copies the accepted files into the certificate directory. */
	public void importCertificates(File[] files, FilenameFilter filter) throws IOException
	{
		Files.createDirectories(_dir.toPath());
		for (File f : files)
		{
			// The filter receives the file's parent directory and its name, as FilenameFilter
			// expects.
			if (filter.accept(f.getParentFile(), f.getName()))
			{
				// A file with the same name is overwritten; only the source file's name is kept,
				// not its path.
				Files.copy(f.toPath(), new File(_dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public boolean deleteCertificate(String name)
	{
		boolean deleted = new File(_dir, name).delete();
		// When the deleted file was the recording certificate, that setting is cleared so it does
		// not name a missing file.
		if (deleted && name.equals(getDefaultCertificateName()))
		{
			set(DEFAULT_CERT, null);
		}
		return deleted;
	}

	/** Opens the certificate file with the password. */
	public KeyStore testCertificate(String name, String password) throws CertificateLoadException
	{
		try (InputStream in = new FileInputStream(new File(_dir, name)))
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			// A null password throws NullPointerException here, which the catch below turns into
			// CertificateLoadException.
			store.load(in, password.toCharArray());
			return store;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file, a wrong password or an unreadable format, is
			// wrapped with its cause kept.
			throw new CertificateLoadException("cannot open certificate " + name, e);
		}
	}

	/** Opens the certificate of each row of the dataset, with the row's password. */
	public void testCertificates(String dataset_name, String cert_column, String password_column) throws CertificateLoadException
	{
		DataSet set = null;
		for (DataSet d : _datasets)
		{
			// There is no break, so when names repeat the last match wins.
			if (d.getName().equals(dataset_name)) set = d;
		}
		if (set == null)
		{
			throw new CertificateLoadException("no dataset " + dataset_name, null);
		}
		// The column indexes are looked up once and reused for every row.
		int cert = set.getFieldIndex(cert_column), pwd = set.getFieldIndex(password_column);
		for (int row = 0; row < set.getNumberRows(); row++)
		{
			// Stops at the first row whose certificate fails, so later rows are not checked.
			testCertificate(set.getValue(cert, row), set.getValue(pwd, row));
		}
	}

	public List<DataSet> getDatasets()
	{
		return _datasets;
	}

	/** The datasets a per-user certificate column is looked up in. */
	public void setDatasets(List<DataSet> datasets)
	{
		// Null becomes an empty list so testCertificates can loop without a check; a non-null list
		// is kept as given.
		_datasets = datasets == null ? new ArrayList<DataSet>() : datasets;
	}

	/** The recording certificate's name, or null. */
	public String getDefaultCertificateName()
	{
		return _settings.getProperty(DEFAULT_CERT);
	}

	/**
	 * Choosing the NONE display name clears the setting rather than storing "None".
	 */
	public void setDefaultCertificate(String name)
	{
		set(DEFAULT_CERT, NONE.equals(name) ? null : name);
	}

	public String getDefaultCertificatePassword()
	{
		return _settings.getProperty(DEFAULT_PASSWORD, "");
	}

	public void setDefaultCertificatePassword(String password)
	{
		set(DEFAULT_PASSWORD, password);
	}

	public int getPlaybackStyle()
	{
		// Unset means style 0; a stored value that is not a number throws NumberFormatException.
		return Integer.parseInt(_settings.getProperty(STYLE, "0"));
	}

	public void setPlaybackStyle(int style)
	{
		set(STYLE, Integer.toString(style));
	}

	public String getDatasetName()
	{
		return _settings.getProperty(DATASET);
	}

	public void setDatasetName(String name)
	{
		set(DATASET, name);
	}

	public String getDatasetColumn()
	{
		return _settings.getProperty(DATASET_COLUMN);
	}

	public void setDatasetColumn(String column)
	{
		set(DATASET_COLUMN, column);
	}

	public String getDatasetPasswordColumn()
	{
		return _settings.getProperty(DATASET_PASSWORD_COLUMN);
	}

	public void setDatasetPasswordColumn(String column)
	{
		set(DATASET_PASSWORD_COLUMN, column);
	}

	private synchronized void set(String key, String value)
	{
		// A null value deletes the key, so the matching getter returns its default again.
		if (value == null) _settings.remove(key);
		else _settings.setProperty(key, value);
		try
		{
			// The directory is created on demand, because a setting can be saved before any
			// certificate has been imported.
			Files.createDirectories(_dir.toPath());
			try (OutputStream out = new FileOutputStream(new File(_dir, SETTINGS_FILE)))
			{
				// The whole set of settings is rewritten on each change; a write failure is
				// logged, not thrown, so callers never see it.
				_settings.store(out, "client certificate settings");
			}
		}
		catch (IOException e)
		{
			Debug.log.out("ClientCertificateManager - cannot save settings", e);
		}
	}

	private final File _dir;
	private final Properties _settings = new Properties();
	private List<DataSet> _datasets = new ArrayList<DataSet>();
	private static ClientCertificateManager _instance;
	private static final String SETTINGS_FILE = "certificates.properties";
	private static final String DEFAULT_CERT = "default.certificate";
	private static final String DEFAULT_PASSWORD = "default.password";
	private static final String STYLE = "playback.style";
	private static final String DATASET = "dataset.name";
	private static final String DATASET_COLUMN = "dataset.column";
	private static final String DATASET_PASSWORD_COLUMN = "dataset.password.column";
}
