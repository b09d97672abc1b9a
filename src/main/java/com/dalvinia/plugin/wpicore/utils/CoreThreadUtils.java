/*
 * Static holder, never instantiated, of the plug-in's thread group and a cached pool. The pool
 * creates its threads in that group on demand, reuses idle ones, and marks them as daemons so they
 * never keep the JVM running.
 */
package com.dalvinia.plugin.wpicore.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread group and the shared background executor of the plug-in's own threads.
 */
public class CoreThreadUtils
{
	public static ThreadGroup getWpiCoreThreadGroup()
	{
		return _thread_group;
	}

	/**
	 * A shared pool of daemon threads for short background tasks; shut down when the plug-in
	 * stops.
	 */
	public static ExecutorService getBackgroundTaskExecutorService()
	{
		return _background_executor;
	}

	private CoreThreadUtils()
	{
	}

	private static final ThreadGroup _thread_group=new ThreadGroup("WpiCore");

	private static final AtomicInteger _thread_count=new AtomicInteger();

	private static final ExecutorService _background_executor=Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			// Numbered from 1 by the atomic counter, so threads created concurrently still get
			// distinct names.
			Thread thread=new Thread(_thread_group, r, "WpiCore background task "+_thread_count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});
}
