/*
 * Probes ports by briefly binding a server socket on all interfaces, and scans upward for a run of
 * consecutive free ones.
 */
package com.dalvinia.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Finds local ports a server can listen on.
 */
public class PortTester
{
	/**
	 * The first port from start on that begins a run of count free ports, or -1 when none is found.
	 */
	public static int findAvailableServerPorts(int start, int count)
	{
		for (int port = Math.max(start, 1); port + count - 1 <= 65535; port++)
		{
			int free = 0;
			while (free < count && isAvailable(port + free)) free++;
			if (free == count) return port;
			// Skips the ports already checked: with start 8000, count 3 and 8001 busy, free is 1,
			// so the next try begins at 8002.
			port += free;
		}
		return -1;
	}

	static boolean isAvailable(int port)
	{
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("0.0.0.0")))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
