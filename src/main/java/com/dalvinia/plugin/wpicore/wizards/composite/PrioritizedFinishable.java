/*
 * A runnable step with an integer priority and preflight, run and post hooks that by default do
 * nothing, preflight returning true. Its natural ordering is by ascending priority.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A runnable step with a priority; instances are ordered by ascending priority.
 */
public class PrioritizedFinishable implements IRunnableWithProgress, Comparable<PrioritizedFinishable> 
{
	public PrioritizedFinishable()
	{
		// The default priority is 0.
		this(0);
	}

	public PrioritizedFinishable(int prio)
	{
		this.setPriority(prio);
	}
	
	public void setPriority(int prio)
	{
		_priority = prio;
	}
	
	public int getPriority()
	{
		return _priority;
	}
	
	public boolean preflight()
	{
		return true;
	}
	
	public void post()
	{
	}
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
	}

	public int compareTo(PrioritizedFinishable arg0)
	{
		// For example PRIO_CAN at -3 sorts before PRIO_HOSTNAME_FILTER at -1, and both come before
		// a default step at 0; equal priorities compare as 0.
		return (new Integer(_priority).compareTo(new Integer(arg0._priority)));
	}
	
	// execution priorities
	public static final int PRIO_HOSTNAME_FILTER = -1;
	/**
	 * These constants are negative, so such steps sort ahead of steps with the default priority.
	 */
	public static final int PRIO_NET_ARTIFACT_REMOVER = -2;
	public static final int PRIO_CAN = -3;
	
	
	private int _priority = 0;
}
