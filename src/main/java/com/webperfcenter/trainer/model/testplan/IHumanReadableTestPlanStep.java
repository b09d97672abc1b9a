/*
 * A read-only view of one plan step; the ramp plan builds these, and the harness re-creates them
 * with start times shifted by time spent paused.
 */
package com.webperfcenter.trainer.model.testplan;

/**
 * One step of a running test plan as shown to the user: its name, the users it holds and when it
 * starts and ends (milliseconds from the start of the test).
 */
public interface IHumanReadableTestPlanStep
{
	String getName();

	long getUserLevel();

	long getStartTimeMillis();

	long getDurationMillis();

	/** True for the pause the user asked for. */
	boolean isPaused();
}
