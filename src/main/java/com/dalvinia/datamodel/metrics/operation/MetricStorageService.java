/*
 * Hands out one shared lock object and one single-threaded queue; tasks sent to the queue run one
 * after another, in the order sent.
 */
package com.dalvinia.datamodel.metrics.operation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.webperfcenter.util.Debug;

/**
 * Guards stored and live metrics: readers and writers of metric sets hold the modification lock.
 * Slow work on metrics (building charts) runs one task at a time on the alternate queue, off the
 * UI thread.
 */
public class MetricStorageService
{
	public static MetricStorageService getInstance()
	{
		return INSTANCE;
	}

	public static Object getModificationLock()
	{
		return LOCK;
	}

	/** Runs the task later on the alternate queue's thread. */
	public void sendToAlternateQueue(Runnable task)
	{
		// Catching here keeps a failing task from ending the worker thread, so later tasks still
		// run; the error is only logged.
		_queue.execute(() -> {
			try
			{
				task.run();
			}
			catch (RuntimeException e)
			{
				Debug.log.out("MetricStorageService - alternate queue task failed", e);
			}
		});
	}

	private static final Object LOCK = new Object();
	private static final MetricStorageService INSTANCE = new MetricStorageService();

	private final ExecutorService _queue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Metric storage alternate queue");
		// As a daemon, the thread does not keep the JVM running when the application exits.
		t.setDaemon(true);
		return t;
	});
}
