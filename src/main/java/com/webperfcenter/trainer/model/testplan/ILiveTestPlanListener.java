/*
 * The callback the harness invokes with each step in progress and each upcoming step.
 */
package com.webperfcenter.trainer.model.testplan;

/**
 * Hears the steps of a running test plan begin.
 */
public interface ILiveTestPlanListener
{
	enum EventType
	{
		STEP_IN_PROGRESS, STEP_UPCOMMING
	}

	void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step);
}
