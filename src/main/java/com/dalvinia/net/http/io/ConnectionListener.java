/*
 * Callback for the life of a server connection: initiated, opened, then closed, which
 * BrowserConnectionHandler fires in that order for each forwarded transaction.
 */
package com.dalvinia.net.http.io;

import com.webperfcenter.util.Error;

/**
 * Hears connections to servers open and close.
 */
public interface ConnectionListener
{
	void connectionInitiated(ChannelConnectionHandler connection);

	void connectionOpened(ChannelConnectionHandler connection);

	/** @param error  why the connection ended, or null when it ended normally */
	void connectionClosed(ChannelConnectionHandler connection, Error error);
}
