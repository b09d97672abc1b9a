/*
 * One callback for each step outcome, plus a cancellation check that reports by throwing instead
 * of returning a flag.
 */
package com.dalvinia.util.progress;

/**
 * Follows work made of steps that run at the same time: told of each step that completes or
 * fails, and asked between steps whether to go on.
 */
public interface ConcurrentStepProgressListener
{
    /** Throws to stop the work. */
    void checkForCancellation() throws CancelledOperationException;

    void stepCompleted();

    void stepFailed(Exception ex);
}
