/*
 * Keeps two lists, hosts and URL prefixes, that isBlocked checks. One shared instance is created
 * lazily from the preferences and config folders and loaded once. Later loads or reverts refill
 * the same Properties objects in place. Edits made through the returned Properties last only after
 * the matching save, because loading and reverting never write.
 */
package com.dalvinia.net.http.server.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * Hosts (with their subdomains) and URL prefixes whose traffic the recorder passes on but leaves
 * out of the recording. Each list is a properties file whose keys are the entries; the program's
 * config folder may ship default lists of the same names.
 */
public class GlobalBlockList
{
	public static synchronized GlobalBlockList getInstance()
	{
		// Synchronized so that two first callers cannot build and load two separate instances.
		if (_instance == null)
		{
			_instance = new GlobalBlockList(new File(SystemProperties.getPreferencesFileLocation()),
					new File(SystemProperties.getConfigFile(".")));
			_instance.loadFromFile();
		}
		return _instance;
	}

	GlobalBlockList(File prefs_dir, File defaults_dir)
	{
		_prefs_dir = prefs_dir;
		_defaults_dir = defaults_dir;
	}

	public Properties getDomainList()
	{
		// This is the live list, not a copy: changes affect isBlocked at once and are written by
		// saveDomainList.
		return _domains;
	}

	public Properties getURLList()
	{
		return _urls;
	}

	/** Whether a transaction to this host for this URL is left out of recordings. */
	public boolean isBlocked(String host, String url)
	{
		if (host != null)
		{
			// Hosts compare case-insensitively against the entry or any subdomain. The entry
			// example.com blocks cdn.example.com but not badexample.com, because of the leading
			// dot.
			String h = host.toLowerCase();
			for (Object key : _domains.keySet())
			{
				String domain = key.toString().toLowerCase();
				if (h.equals(domain) || h.endsWith("." + domain))
				{
					return true;
				}
			}
		}
		if (url != null)
		{
			// URL entries are case-sensitive prefixes, and a match in either list is enough.
			for (Object key : _urls.keySet())
			{
				if (url.startsWith(key.toString()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** The user's lists, or the shipped defaults where the user has none. */
	public void loadFromFile()
	{
		load(_domains, DOMAINS_FILE, true);
		load(_urls, URLS_FILE, true);
	}

	public void revertToDefaults()
	{
		load(_domains, DOMAINS_FILE, false);
		load(_urls, URLS_FILE, false);
	}

	public void saveDomainList() throws IOException
	{
		save(_domains, DOMAINS_FILE);
	}

	public void saveUrlList() throws IOException
	{
		save(_urls, URLS_FILE);
	}

	private void load(Properties list, String name, boolean user_first)
	{
		// The list is cleared first, so a missing file leaves it empty instead of keeping old
		// entries.
		list.clear();
		File file = new File(_prefs_dir, name);
		// With user_first, the user's file wins when it exists; otherwise, or when reverting, only
		// the shipped default is read.
		if (!user_first || !file.exists())
		{
			file = new File(_defaults_dir, name);
		}
		if (!file.exists())
		{
			return;
		}
		try (InputStream in = new FileInputStream(file))
		{
			list.load(in);
		}
		catch (IOException e)
		{
			// A read error is only logged, and the list keeps whatever was read before the
			// failure.
			Debug.log.out("GlobalBlockList - can't read " + file, e);
		}
	}

	private void save(Properties list, String name) throws IOException
	{
		// Saving always targets the preferences folder and creates it if needed, so the shipped
		// defaults are never overwritten.
		_prefs_dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(_prefs_dir, name)))
		{
			list.store(out, "blocked from recording");
		}
	}

	static final String DOMAINS_FILE = "blocked_hosts.properties";
	static final String URLS_FILE = "blocked_urls.properties";

	private static GlobalBlockList _instance;

	private final File _prefs_dir;
	private final File _defaults_dir;
	private final Properties _domains = new Properties();
	private final Properties _urls = new Properties();
}
