/*
 * Answers questions about the host operating system from the os.name property and ProcessHandle.
 * Each instance hands out its own ProcessKiller. SystemFactory chooses between this class and its
 * Windows subclass.
 */
package com.webperfcenter.trainer.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.process.RunningProcessList;

/**
 * The operating system this program runs on: its kind, its running processes and a way to end
 * them.
 */
public class LocalSystem
{
	public boolean isOSX()
	{
		// Lower-cases os.name and checks its prefix; a missing property reads as empty, so both
		// isOSX and isWindows then give false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** No performance monitor of the local machine is available: null. */
	public ISystemPerformanceMonitor getLocalPerformanceMonitor()
	{
		return null;
	}

	/** The commands of the processes running now. */
	public RunningProcessList getRunningProcessList() throws IOException
	{
		List<String> names = new ArrayList<String>();
		// Processes whose command the platform does not report are skipped, so the list can be
		// shorter than the number of running processes.
		ProcessHandle.allProcesses().forEach(p -> p.info().command().ifPresent(names::add));
		return new RunningProcessList(names);
	}

	public ProcessKiller getProcessKiller()
	{
		return _killer;
	}

	private final ProcessKiller _killer = new ProcessKiller();
}
