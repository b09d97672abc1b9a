/*
 * Callbacks for enabling a monitor in the background.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.ServerMonitorConfiguration;

import java.net.UnknownHostException;

/**
 * A monitor configuration to enable in the background, and what to do when that is done; the
 * callbacks run on the UI thread.
 */
interface BackgroundMonitorEnableRequest
{
	/** The configuration to enable; called on the background thread. */
	ServerMonitorConfiguration getConfiguration() throws UnknownHostException;

	/**
	 * Runs on the UI thread after enable() has returned.
	 */
	void monitorEnabled();

	/**
	 * Receives a message for the user and the exception thrown by getConfiguration or enable.
	 */
	void monitorEnableFailed(String message, Exception cause);
}
