/*
 * Keeps the highest bytes-per-second value its measurement has reported, and converts it to bits
 * on request.
 */
package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Estimates the bandwidth from a server as the fastest speed seen among recorded transactions.
 */
public class RecordedBandwidthEstimator
{
	public RecordedBandwidthEstimator()
	{
		this(EffectiveSpeedMeasurement.INSTANCE);
	}

	public RecordedBandwidthEstimator(SpeedMeasurement measurement)
	{
		_measurement = measurement;
	}

	/** Counts a transaction; true when it is the fastest so far. */
	public boolean update(HttpTransaction txn)
	{
		double speed = _measurement.getSpeedBps(txn);
		// The best value starts at 0, so transactions measured at 0 never count.
		if (speed > _best_Bps)
		{
			_best_Bps = speed;
			return true;
		}
		return false;
	}

	public double getBandwidthFromServerInBitsPerSecond()
	{
		// Bytes to bits: 125000 bytes per second gives 1000000.
		return _best_Bps * 8;
	}

	private final SpeedMeasurement _measurement;
	private double _best_Bps;
}
