/*
 * Holds one proxy selection strategy in memory and in a one-key properties file. The constructor
 * reads the stored text and decode turns it back into a strategy object, while setStrategy writes
 * the strategy's toString over the file. Callers reach it through a lazily created singleton whose
 * accessors are synchronized.
 */
package com.dalvinia.net.http.proxy;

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
 * The playback proxy strategy used when a test names none, kept in the preferences folder.
 */
public class DefaultProxyStrategyConfiguration implements ProxyStrategyConfiguration
{
	public static synchronized DefaultProxyStrategyConfiguration getInstance()
	{
		// Created on first use under the class lock, so every caller shares one instance and one
		// file.
		if (_instance == null)
		{
			_instance = new DefaultProxyStrategyConfiguration(new File(SystemProperties.getPreferencesFile("playbackproxy.properties")));
		}
		return _instance;
	}

	DefaultProxyStrategyConfiguration(File file)
	{
		_file = file;
		// A missing file, an unreadable one or an unknown name leaves the field at DEFAULT; a
		// failure is only logged.
		if (file.exists())
		{
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
				_strategy = decode(props.getProperty(KEY));
			}
			catch (IOException | IllegalArgumentException e)
			{
				Debug.log.out("DefaultProxyStrategyConfiguration - can't read " + file, e);
			}
		}
	}

	public synchronized ProxySelectionStrategy getStrategy()
	{
		return _strategy;
	}

	public synchronized void setStrategy(ProxySelectionStrategy strategy)
	{
		// null means DEFAULT, and the in-memory strategy changes even when the file cannot be
		// written.
		_strategy = strategy == null ? DEFAULT : strategy;
		Properties props = new Properties();
		props.setProperty(KEY, _strategy.toString());
		// The file is rewritten whole each time and holds only this key.
		try (OutputStream out = new FileOutputStream(_file))
		{
			props.store(out, "playback proxy strategy");
		}
		catch (IOException e)
		{
			Debug.log.out("DefaultProxyStrategyConfiguration - can't write " + _file, e);
		}
	}

	public void resetDefault()
	{
		setStrategy(DEFAULT);
	}

	/** The strategy a {@code toString()} gave. */
	static ProxySelectionStrategy decode(String text)
	{
		if (text == null)
		{
			return DEFAULT;
		}
		if (text.startsWith("named:"))
		{
			return new NamedProxySelectionStrategy(text.substring(6));
		}
		if (text.startsWith("controller:"))
		{
			// Prefixes nest: "controller:named:Office" becomes a controller strategy wrapping a
			// named strategy for Office; 11 and 6 are the prefix lengths.
			return new UseControllerDefinedProxyStrategy(decode(text.substring(11)));
		}
		// Anything else must be an enum constant name; an unknown one throws
		// IllegalArgumentException, which the constructor catches.
		return ProxySelectionStrategies.valueOf(text);
	}

	static final ProxySelectionStrategy DEFAULT = ProxySelectionStrategies.AUTO_SELECT;
	private static final String KEY = "strategy";
	private static DefaultProxyStrategyConfiguration _instance;

	private final File _file;
	private ProxySelectionStrategy _strategy = DEFAULT;
}
