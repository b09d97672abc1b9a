/*
 * Tests EngineJobQueue: awaitCompletion reports each task's outcome to a progress listener,
 * calling stepCompleted on success and stepFailed with the exception the task threw. A listener
 * that throws from checkForCancellation ends the wait with that exception, and the unfinished task
 * leaves the pending count.
 */
package com.webperfcenter.trainer.model.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

class EngineJobQueueTest
{
	@Test
	void failuresAreReportedUnwrappedAndCancellationStopsTheRest() throws Exception
	{
		final IllegalStateException failure = new IllegalStateException("no account");
		final List<Exception> failed = new ArrayList<Exception>();
		// An array lets the anonymous listener change the count.
		final int[] completed = { 0 };
		EngineJobQueue queue = new EngineJobQueue();
		queue.submit(() -> null);
		queue.submit(() -> { throw failure; });
		queue.awaitCompletion(new ConcurrentStepProgressListener()
		{
			public void checkForCancellation() {}
			public void stepCompleted() { completed[0]++; }
			public void stepFailed(Exception ex) { failed.add(ex); }
		});
		assertEquals(1, completed[0]);
		assertEquals(1, failed.size());
		// The listener receives the exact thrown instance, not a wrapper.
		assertSame(failure, failed.get(0));

		EngineJobQueue slow = new EngineJobQueue();
		slow.submit(() -> { Thread.sleep(60000); return null; });
		assertThrows(CancelledOperationException.class, () -> slow.awaitCompletion(new ConcurrentStepProgressListener()
		{
			public void checkForCancellation() { throw new CancelledOperationException("stop"); }
			public void stepCompleted() {}
			public void stepFailed(Exception ex) {}
		}));
		// The short pause gives the cancelled sleeping task time to leave the pending count.
		Thread.sleep(100);
		assertEquals(0, slow.getPendingTaskCount());
		// The task count still includes the cancelled task.
		assertTrue(slow.getTaskCount() == 1);
	}
}
