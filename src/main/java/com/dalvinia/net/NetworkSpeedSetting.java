/*
 * An immutable pair of name and speed whose ordering, equality and hash all use both fields, so
 * two settings are equal only when both speed and name match.
 */
package com.dalvinia.net;

import java.io.Serializable;

/**
 * A named download speed that a virtual user's connection is limited to.
 * Ordered by speed, then name.
 */
public class NetworkSpeedSetting implements Comparable<NetworkSpeedSetting>, Serializable
{
	public NetworkSpeedSetting(String name, double bits_per_sec)
	{
		_name = name;
		_bps = bits_per_sec;
	}

	public String getName()
	{
		return _name;
	}

	/** Bits per second; positive infinity when unlimited. */
	public double getDownloadSpeedBitsPerSec()
	{
		return _bps;
	}

	public boolean isUnlimited()
	{
		return Double.isInfinite(_bps);
	}

	public int compareTo(NetworkSpeedSetting o)
	{
		// Double.compare sorts positive infinity last, so an unlimited setting comes after every
		// finite one.
		int c = Double.compare(_bps, o._bps);
		return c != 0 ? c : _name.compareTo(o._name);
	}

	@Override
	public boolean equals(Object o)
	{
		// Kept consistent with compareTo, so sorted sets and hash-based sets agree on which
		// settings are duplicates.
		return o instanceof NetworkSpeedSetting && compareTo((NetworkSpeedSetting)o) == 0;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(_bps) ^ _name.hashCode();
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private final double _bps;
	private static final long serialVersionUID = 1L;
}
