/*
 * Computes bytes per second from a transaction's metrics, using the transfer time after the first
 * byte.
 */
package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * The speed of the response transfer: response bytes over the time from the first to the
 * last byte (the whole duration when that time is not known).
 */
public class EffectiveSpeedMeasurement implements SpeedMeasurement
{
	public static final EffectiveSpeedMeasurement INSTANCE = new EffectiveSpeedMeasurement();

	public double getSpeedBps(HttpTransaction txn)
	{
		HttpTransactionMetrics m = txn.getMetrics();
		if (m == null) return 0;
		long ms = m.getDuration() - m.getTimeToFirstByte();
		if (ms <= 0) ms = m.getDuration();
		// Example: 100000 bytes, a duration of 1500 ms and the first byte at 500 ms give 100000 *
		// 1000 / 1000 = 100000; no metrics or no positive time gives 0.
		return ms <= 0 ? 0 : m.getResponseSize() * 1000.0 / ms;
	}
}
