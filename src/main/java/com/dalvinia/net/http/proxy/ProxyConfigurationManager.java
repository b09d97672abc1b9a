/*
 * Keeps the user's named proxy configurations in a properties file and tracks which one is the
 * default for the program's own traffic. getInstance loads them once. Edits change the in-memory
 * list under the object's lock and reach the file only when saveConfiguration is called. A change
 * of the default is pushed to the listeners outside the lock. A listener refuses a change by
 * throwing InvalidProxyConfigurationException, and setDefaultConfiguration and updateConfiguration
 * then fall back to the previous default or to direct. load and saveConfiguration share one key
 * layout: proxy.N.field for each configuration, plus default holding the default's index N.
 */
package com.dalvinia.net.http.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.PropertiesStore;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The named proxy configurations the user keeps, and the default one that the program's own
 * network traffic uses (none: direct). Listeners hear of each change of the network settings.
 */
public class ProxyConfigurationManager
{
	/**
	 * Lazily creates the single instance from the preferences file and loads it once; the class
	 * lock keeps two threads from each building one.
	 */
	public static synchronized ProxyConfigurationManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new ProxyConfigurationManager(new File(SystemProperties.getPreferencesFile("proxies.properties")));
			_instance.load();
		}
		return _instance;
	}

	ProxyConfigurationManager(File file)
	{
		_file = file;
	}

	/** Reads the stored configurations; the preference store holds nothing older to carry over. */
	public void upgradeConfigurations(PropertiesStore store)
	{
		// load replaces the list and the default without telling the listeners.
		load();
	}

	public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener)
	{
		_listeners.add(listener);
	}

	public void removeProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener)
	{
		_listeners.remove(listener);
	}

	/** The settings the program's own connections use, null for direct. */
	public synchronized BrowserProxySettings getNetworkProxySettings()
	{
		// Same value as getDefaultProxyConfiguration; both read the field under the lock.
		return _default;
	}

	public synchronized BrowserProxySettings getDefaultProxyConfiguration()
	{
		return _default;
	}

	public synchronized List<BrowserProxySettings> getConfigList()
	{
		// A copy, so callers can walk or change it while other threads edit the manager.
		return new ArrayList<BrowserProxySettings>(_configs);
	}

	public synchronized int getNumberConfigs()
	{
		return _configs.size();
	}

	public synchronized BrowserProxySettings getConfiguration(String name)
	{
		for (BrowserProxySettings settings : _configs)
		{
			// The first match wins when two configurations share a name; a null name finds
			// nothing.
			if (name != null && name.equals(settings.getName()))
			{
				return settings;
			}
		}
		return null;
	}

	public synchronized void addConfiguration(BrowserProxySettings settings)
	{
		_configs.add(settings);
	}

	/** Deleting the default configuration makes the network direct. */
	public void delete(BrowserProxySettings settings)
	{
		boolean was_default;
		synchronized (this)
		{
			_configs.remove(settings);
			was_default = settings == _default;
			if (was_default)
			{
				_default = null;
			}
		}
		// Listeners run outside the lock, so other threads aren't blocked while they work; they
		// hear only when the default was the one deleted.
		if (was_default)
		{
			notifyListeners(null);
		}
	}

	/**
	 * Makes {@code settings} the default. When a listener refuses it, the previous default is put
	 * back and false is returned.
	 */
	public boolean setDefaultConfiguration(BrowserProxySettings settings)
	{
		BrowserProxySettings previous;
		synchronized (this)
		{
			if (!_configs.contains(settings))
			{
				_configs.add(settings);
			}
			previous = _default;
			_default = settings;
		}
		// Every listener is called even after one refuses. If any refuses, the earlier default
		// (possibly null) is restored and announced again, though the new settings stay in the
		// list.
		if (notifyListeners(settings))
		{
			return true;
		}
		synchronized (this)
		{
			_default = previous;
		}
		notifyListeners(previous);
		return false;
	}

	/** An edited configuration; when it is the default, false if a listener refused it (then direct). */
	public boolean updateConfiguration(BrowserProxySettings settings)
	{
		synchronized (this)
		{
			if (!_configs.contains(settings))
			{
				_configs.add(settings);
			}
			// Editing a configuration that isn't the default changes no traffic, so no listener is
			// told.
			if (settings != _default)
			{
				return true;
			}
		}
		if (notifyListeners(settings))
		{
			return true;
		}
		synchronized (this)
		{
			_default = null;
		}
		notifyListeners(null);
		return false;
	}

	/** Tells the listeners the current default again (e.g. after the system proxy was changed). */
	public void initDefaultBrowserProxySettings()
	{
		notifyListeners(getNetworkProxySettings());
	}

	/**
	 * Detects the system's proxy (the http_proxy / https_proxy environment) into a configuration
	 * named "System", made the default; without one the network is direct.
	 */
	public void reloadDefaultData()
	{
		BrowserProxySettings detected = detect(System.getenv("http_proxy"), System.getenv("https_proxy"));
		if (detected == null)
		{
			synchronized (this)
			{
				_default = null;
			}
			notifyListeners(null);
			return;
		}
		// The earlier "System" entry is removed first, so the detected settings, which
		// setDefaultConfiguration appends, don't sit beside it.
		BrowserProxySettings old = getConfiguration(SYSTEM_NAME);
		if (old != null)
		{
			synchronized (this)
			{
				_configs.remove(old);
			}
		}
		setDefaultConfiguration(detected);
	}

	static BrowserProxySettings detect(String http, String https)
	{
		// Either variable alone is enough; for example, only https_proxy set gives a configuration
		// with just the https proxy.
		if (http == null && https == null)
		{
			return null;
		}
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setName(SYSTEM_NAME);
		settings.setUseProxy(true);
		setFromUrl(settings, "http", http);
		setFromUrl(settings, "https", https);
		return settings;
	}

	private static void setFromUrl(BrowserProxySettings settings, String protocol, String url)
	{
		if (url == null || url.isEmpty())
		{
			return;
		}
		URI uri = URI.create(url.contains("://") ? url : "http://" + url);
		settings.setProxy(protocol, uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
	}

	private boolean notifyListeners(BrowserProxySettings settings)
	{
		// Starts true, so with no listeners any change counts as accepted.
		boolean accepted = true;
		for (ProxyConfigurationChangeListener listener : _listeners)
		{
			try
			{
				listener.proxyConfigurationChanged(settings);
			}
			catch (InvalidProxyConfigurationException e)
			{
				Debug.log.out("ProxyConfigurationManager - configuration refused: " + e.getMessage());
				accepted = false;
			}
		}
		return accepted;
	}

	/** Writes the configurations and the default's name. */
	public synchronized void saveConfiguration() throws IOException
	{
		Properties props = new Properties();
		// Indices run 0, 1, 2 with no gaps, which load relies on: it stops at the first index
		// without a name.
		for (int i = 0; i < _configs.size(); i++)
		{
			BrowserProxySettings s = _configs.get(i);
			String key = "proxy." + i + ".";
			props.setProperty(key + "name", String.valueOf(s.getName()));
			props.setProperty(key + "use", String.valueOf(s.useProxy()));
			putProxy(props, key + "http", s.getHttpProxyHost(), s.getHttpProxyPort());
			putProxy(props, key + "https", s.getHttpsProxyHost(), s.getHttpsProxyPort());
			if (s.getProxyExceptions() != null)
			{
				props.setProperty(key + "exceptions", String.join(",", s.getProxyExceptions()));
			}
			FixedIdentity credentials = s.getProxyCredentials();
			if (credentials != null && credentials.getUsername() != null)
			{
				props.setProperty(key + "username", credentials.getUsername());
				// A missing password is written as empty, so after load it comes back as "" rather
				// than null.
				props.setProperty(key + "password", credentials.getPassword() == null ? "" : credentials.getPassword());
				if (credentials.getDomain() != null)
				{
					props.setProperty(key + "domain", credentials.getDomain());
				}
			}
			if (s == _default)
			{
				// The default is found by identity, not by name; a default outside the list writes
				// no default key, so it loads as direct.
				props.setProperty("default", String.valueOf(i));
			}
		}
		try (OutputStream out = new FileOutputStream(_file))
		{
			props.store(out, "proxy configurations");
		}
	}

	private static void putProxy(Properties props, String key, String host, int port)
	{
		if (host != null)
		{
			props.setProperty(key + ".host", host);
			props.setProperty(key + ".port", String.valueOf(port));
		}
	}

	synchronized void load()
	{
		// Cleared before the file check, so a missing or unreadable file leaves no configurations
		// and a direct network.
		_configs.clear();
		_default = null;
		if (!_file.exists())
		{
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(_file))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			Debug.log.out("ProxyConfigurationManager.load() - can't read " + _file, e);
			return;
		}
		for (int i = 0; props.getProperty("proxy." + i + ".name") != null; i++)
		{
			String key = "proxy." + i + ".";
			BrowserProxySettings s = new BrowserProxySettings();
			s.setName(props.getProperty(key + "name"));
			for (String protocol : new String[] { "http", "https" })
			{
				String host = props.getProperty(key + protocol + ".host");
				if (host != null)
				{
					s.setProxy(protocol, host, Integer.parseInt(props.getProperty(key + protocol + ".port")));
				}
			}
			// after the hosts, which setProxy marks as used: a set saved as direct keeps its hosts
			s.setUseProxy(Boolean.parseBoolean(props.getProperty(key + "use")));
			if (props.getProperty(key + "username") != null)
			{
				s.setProxyCredentials(new FixedIdentity(props.getProperty(key + "username"), props.getProperty(key + "password"), props.getProperty(key + "domain"), null));
			}
			String exceptions = props.getProperty(key + "exceptions");
			if (exceptions != null)
			{
				s.setProxyExceptions(new ArrayList<String>(Arrays.asList(exceptions.split(","))));
			}
			_configs.add(s);
			// The default is matched by index, so it points to the right entry only if the list
			// order is unchanged since the save.
			if (String.valueOf(i).equals(props.getProperty("default")))
			{
				_default = s;
			}
		}
	}

	static final String SYSTEM_NAME = "System";

	private static ProxyConfigurationManager _instance;

	private final File _file;
	/**
	 * Guarded by this; its order gives the N in the saved keys.
	 */
	private final List<BrowserProxySettings> _configs = new ArrayList<BrowserProxySettings>();
	/**
	 * Copy-on-write, so adding or removing listeners needs no lock and notification walks a
	 * snapshot.
	 */
	private final List<ProxyConfigurationChangeListener> _listeners = new CopyOnWriteArrayList<ProxyConfigurationChangeListener>();
	/**
	 * Null means direct.
	 */
	private BrowserProxySettings _default;
}
