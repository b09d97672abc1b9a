/*
 * Polls which of a fixed set of browsers have a running process, for use by a background polling
 * thread. A browser counts as active when any process name in the system list contains one of its
 * process names. Subclasses decide through keepLooping what interval is reported.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.dalvinia.process.RunningProcessList;
import com.dalvinia.swt.async.BackgroundPollingThread;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ActiveBrowserMonitor implements BackgroundPollingThread.Poll<Set<Browser>>
	{
	public ActiveBrowserMonitor(Browser browser)
		{
		// Single-browser form; the constructor taking a set copies it into its own HashSet.
		_browsers = Collections.singleton(browser);
		}
	
	public ActiveBrowserMonitor(Set<Browser> browsers)
		{
		_browsers = new HashSet<Browser>(browsers);
		}
	
	public static boolean isActive(Browser browser)
		{
		RunningProcessList processes;

		try
			{
			processes = 
				SystemFactory.getInstance().getSystem().getRunningProcessList();
			}
		catch (IOException e)
			{
			Debug.log.out("Can't retreive task list - ", e);
			// If the process list can't be read, the browser is reported as inactive rather than
			// failing the poll.
			return false;
			}

		for (String name : browser.getProcessNames())
			if (processes.containsProcessNameContaining(name))
				return true;
			
		return false;
		}
	
	/**
	 * Builds a fresh set on every poll, holding only the monitored browsers found running at that
	 * moment.
	 */
	public Set<Browser> pollValue() throws Exception
		{
		Set<Browser> result = new HashSet<Browser>();
		
		for (Browser browser : _browsers)
			if (isActive(browser))
				result.add(browser);
		
		return result;
		}
	
	/**
	 * Poll failures are deliberately ignored.
	 */
	public void failed(Exception e)
		{
		}
	
	protected abstract boolean keepLooping();
	
	/**
	 * 2500 / 1000 is integer division, so the interval is 2 seconds while keepLooping is true and
	 * 0 otherwise.
	 */
	public int loopIntervalInSeconds()
		{
		if (keepLooping())
			return 2500 / 1000;
		else
			return 0;
		}
	
	private Set<Browser> _browsers;
	}
