package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransaction;

/**
 * A way to measure the download speed a transaction achieved.
 */
public interface SpeedMeasurement
{
	/** Bytes per second. */
	double getSpeedBps(HttpTransaction txn);
}
