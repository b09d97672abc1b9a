/*
 * Defines the speed constants and wraps a sorted set of them. getInstance builds the shared full
 * set lazily, while getSimpleInstance builds a fresh, smaller set on each call. Lookups walk the
 * set in ascending speed order. Each manager has its own replay default, which starts as
 * UNLIMITED.
 */
package com.dalvinia.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import com.webperfcenter.util.TextFactory;

/**
 * The network speeds offered for recording, replay and load tests, with the defaults chosen.
 */
public class NetworkSpeedSettingManager
{
	public static final NetworkSpeedSetting UNLIMITED = new NetworkSpeedSetting(TextFactory.getText("NetworkSpeed.unlimited"), Double.POSITIVE_INFINITY);
	/**
	 * The Kbps names use 1024 bits per kilobit, so 56 Kbps is 57344 bits per second; the Mbps and
	 * Gbps ones use powers of ten.
	 */
	public static final NetworkSpeedSetting MODEM_SPEED = new NetworkSpeedSetting("56 Kbps", 56 * 1024);
	public static final NetworkSpeedSetting ISDN_SPEED = new NetworkSpeedSetting("ISDN 128 Kbps", 128 * 1024);
	public static final NetworkSpeedSetting DSL_SPEED = new NetworkSpeedSetting("DSL 768 Kbps", 768 * 1024);
	public static final NetworkSpeedSetting CABLE_SPEED = new NetworkSpeedSetting("Cable 3 Mbps", 3e6);
	public static final NetworkSpeedSetting ETHERNET_SPEED = new NetworkSpeedSetting("Ethernet 10 Mbps", 10e6);
	public static final NetworkSpeedSetting FAST_ETHERNET_SPEED = new NetworkSpeedSetting("Fast Ethernet 100 Mbps", 100e6);
	public static final NetworkSpeedSetting GIGABIT_ETHERNET_SPEED = new NetworkSpeedSetting("Gigabit Ethernet 1 Gbps", 1e9);

	/** Line speeds that hosting providers sell. */
	public static final SortedSet<NetworkSpeedSetting> SERVER_PROVIDER_SPEEDS = Collections.unmodifiableSortedSet(new TreeSet<NetworkSpeedSetting>(Arrays.asList(
		new NetworkSpeedSetting("T1 1.544 Mbps", 1.544e6),
		new NetworkSpeedSetting("T3 44.736 Mbps", 44.736e6),
		new NetworkSpeedSetting("OC-3 155.52 Mbps", 155.52e6),
		new NetworkSpeedSetting("OC-12 622.08 Mbps", 622.08e6))));

	public NetworkSpeedSettingManager(SortedSet<NetworkSpeedSetting> settings)
	{
		_settings = settings;
	}

	/** All the speeds. */
	public static synchronized NetworkSpeedSettingManager getInstance()
	{
		if (_instance == null)
		{
			// Created once under the class lock; later calls return the same manager and its same
			// mutable set.
			_instance = new NetworkSpeedSettingManager(new TreeSet<NetworkSpeedSetting>(Arrays.asList(
				MODEM_SPEED, ISDN_SPEED, DSL_SPEED, CABLE_SPEED, ETHERNET_SPEED, FAST_ETHERNET_SPEED, GIGABIT_ETHERNET_SPEED, UNLIMITED)));
		}
		return _instance;
	}

	/** The few speeds offered when recording. */
	public static NetworkSpeedSettingManager getSimpleInstance()
	{
		// A new manager on each call, so a replay default set on it is not shared.
		return new NetworkSpeedSettingManager(new TreeSet<NetworkSpeedSetting>(Arrays.asList(MODEM_SPEED, DSL_SPEED, CABLE_SPEED, UNLIMITED)));
	}

	public SortedSet<NetworkSpeedSetting> getSettings()
	{
		// Returns the manager's own set, not a copy.
		return _settings;
	}

	public NetworkSpeedSetting getSettingForName(String name)
	{
		for (NetworkSpeedSetting s : _settings)
		{
			// First match by exact name; null when none matches.
			if (s.getName().equals(name)) return s;
		}
		return null;
	}

	/** The fastest setting not faster than the given bits per second; the slowest when all are faster. */
	public NetworkSpeedSetting getSettingForValue(double bits_per_sec)
	{
		// Throws NoSuchElementException when the set is empty.
		NetworkSpeedSetting best = _settings.first();
		for (NetworkSpeedSetting s : _settings)
		{
			// Because the order is ascending, the last match is the fastest one not above the
			// value: 5e6 gives Cable 3 Mbps, 10000 gives the 56 Kbps fallback, and infinity gives
			// UNLIMITED.
			if (s.getDownloadSpeedBitsPerSec() <= bits_per_sec) best = s;
		}
		return best;
	}

	public NetworkSpeedSetting getRecordDefaultSetting()
	{
		return UNLIMITED;
	}

	public NetworkSpeedSetting getReplayDefaultSetting()
	{
		return _replay_default;
	}

	public void setDefaultReplaySetting(NetworkSpeedSetting setting)
	{
		_replay_default = setting;
	}

	private final SortedSet<NetworkSpeedSetting> _settings;
	private NetworkSpeedSetting _replay_default = UNLIMITED;
	private static NetworkSpeedSettingManager _instance;
}
