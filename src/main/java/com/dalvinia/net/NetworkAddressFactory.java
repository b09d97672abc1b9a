/*
 * Keeps the configured local source addresses in static state and reloads them whenever the
 * configuration file's modification time differs from the one recorded at the last load.
 * getLocalAddress hands the configured addresses out round-robin by user number, while
 * getNetworkInterfaces falls back to every address of every interface that is up. Every method
 * that touches the shared state is synchronized.
 */
package com.dalvinia.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The local addresses virtual users connect from (IP aliasing). An engine writes the addresses
 * it has to {@link #INTERFACE_DETECTION_FILE}; the ones chosen are kept in
 * {@link #INTERFACE_CONFIGURATION_FILE}, one address a line.
 */
public class NetworkAddressFactory
{
	public static final String INTERFACE_DETECTION_FILE = "interfaces-detected.txt";
	public static final String INTERFACE_CONFIGURATION_FILE = "interfaces.txt";

	/** The addresses listed in a file, one a line; blank lines and "#" comments are skipped. */
	public static Set<String> readConfiguration(File file) throws IOException
	{
		// A LinkedHashSet drops repeated addresses while keeping the file's order.
		Set<String> addresses = new LinkedHashSet<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) addresses.add(line);
		}
		return addresses;
	}

	/** Writes the addresses, one a line; null (the operating system chooses) removes the file. */
	public static void saveConfiguration(Collection<String> addresses, File file) throws IOException
	{
		if (addresses == null)
		{
			Files.deleteIfExists(file.toPath());
			return;
		}
		// Overwrites any existing file with one address per line.
		Files.write(file.toPath(), addresses, StandardCharsets.UTF_8);
	}

	/** Reads the configuration file in the settings folder; without one, every local address is used. */
	public static synchronized void loadConfigurationFile()
	{
		// Cleared first, so a missing or unreadable file leaves no configured addresses.
		_configured = null;
		File file = new File(SystemProperties.getPreferencesFile(INTERFACE_CONFIGURATION_FILE));
		// Recorded even when the file is absent (lastModified then gives 0), so getLocalAddress
		// does not reload again until the file appears.
		_loaded_modified = file.lastModified();
		if (!file.exists()) return;
		try
		{
			List<InetAddress> addresses = new ArrayList<InetAddress>();
			// A name that does not resolve throws UnknownHostException, which is an IOException,
			// and the whole list is discarded.
			for (String a : readConfiguration(file)) addresses.add(InetAddress.getByName(a));
			_configured = addresses;
		}
		catch (IOException e)
		{
			Debug.log.out("NetworkAddressFactory.loadConfigurationFile() - unreadable " + file, e);
		}
	}

	/** The configured addresses, else the addresses of every local interface that is up. */
	public static synchronized List<InetAddress> getNetworkInterfaces()
	{
		// An empty configured list counts as none here, but getLocalAddress then returns null
		// rather than falling back.
		if (_configured != null && !_configured.isEmpty()) return Collections.unmodifiableList(_configured);
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (ni.isUp()) addresses.addAll(Collections.list(ni.getInetAddresses()));
			}
		}
		catch (SocketException e)
		{
			Debug.log.out("NetworkAddressFactory.getNetworkInterfaces() - cannot list interfaces", e);
		}
		return addresses;
	}

	/**
	 * The address the n-th virtual user of a test connects from: the configured addresses in turn
	 * (the configuration file is read again when it changed), null when none is configured.
	 */
	public static synchronized InetAddress getLocalAddress(int user)
	{
		// The initial -1 never equals a lastModified result, so the first call always loads.
		if (_loaded_modified != new File(SystemProperties.getPreferencesFile(INTERFACE_CONFIGURATION_FILE)).lastModified()) loadConfigurationFile();
		// Round-robin: with three addresses, user 5 gets index 5 % 3 = 2.
		return _configured == null || _configured.isEmpty() ? null : _configured.get(user % _configured.size());
	}

	private static List<InetAddress> _configured;
	/** The modification time of the configuration file last read (0: none was there); -1 before the first. */
	private static long _loaded_modified = -1;
}
