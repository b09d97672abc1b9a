/*
 * Runs submitted tasks at once on one shared, unbounded pool of daemon threads and records their
 * futures. awaitCompletion walks the futures in order, reporting each as a completed or failed
 * step while it polls for cancellation. Other threads may submit tasks while it waits, as launches
 * do.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/**
 * Engine tasks (launches, connections, checks) that run at the same time; each finished task is
 * reported to a progress listener as one step.
 */
public class EngineJobQueue
{
	public void submit(Callable<?> task)
	{
		// The executor is static, so all queues share its threads; daemon threads don't keep the
		// program alive.
		_tasks.add(EXECUTOR.submit(task));
	}

	public int getTaskCount()
	{
		return _tasks.size();
	}

	public int getPendingTaskCount()
	{
		int pending = 0;
		for (Future<?> task : _tasks)
			if (!task.isDone())
				pending++;
		return pending;
	}

	/**
	 * Waits for every task, including those submitted while waiting. When the listener cancels,
	 * the tasks left are cancelled and its exception is thrown.
	 */
	public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException
	{
		// The size is read again on each pass, and the copy-on-write list allows adds during the
		// walk, so tasks added later are still awaited.
		for (int i = 0; i < _tasks.size(); i++)
		{
			Future<?> task = _tasks.get(i);
			while (true)
			{
				try
				{
					listener.checkForCancellation();
				}
				catch (CancelledOperationException e)
				{
					// Cancels every task, finished ones included, on which cancel has no effect;
					// running tasks are interrupted.
					for (Future<?> t : _tasks)
						t.cancel(true);
					throw e;
				}
				try
				{
					// Waits at most 200 ms at a time, so cancellation is checked about five times
					// a second; an interrupt while waiting propagates as InterruptedException.
					task.get(POLL_MS, TimeUnit.MILLISECONDS);
					listener.stepCompleted();
					break;
				}
				catch (TimeoutException e)
				{
					// check for cancellation again
				}
				catch (ExecutionException e)
				{
					// An Error or any other cause that isn't an Exception is reported still
					// wrapped in the ExecutionException.
					listener.stepFailed(e.getCause() instanceof Exception ? (Exception)e.getCause() : e);
					break;
				}
			}
		}
	}

	private static final long POLL_MS = 200;
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r ->
	{
		Thread t = new Thread(r, "Engine task");
		t.setDaemon(true);
		return t;
	});
	private final List<Future<?>> _tasks = new CopyOnWriteArrayList<Future<?>>();
}
