/*
 * The callbacks get running totals: completed includes the item just finished, and failures counts
 * those with errors so far.
 */
package com.dalvinia.analyzer.replay;

/**
 * Hears a {@link MultipleReplayController} replay its testcases one after another.
 */
public interface MultipleReplayListener
{
	void multipleReplayStarted(int items_total);

	void multipleReplayProgressStart(String name);

	void multipleReplayProgressFinish(int completed, int total, int failures);

	/** @param exception why the run ended early, or null */
	void multipleReplayFinished(int items_completed, boolean aborted, Exception exception);
}
