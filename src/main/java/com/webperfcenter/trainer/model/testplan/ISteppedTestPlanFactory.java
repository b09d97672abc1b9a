/*
 * A plan configuration that builds its step list on demand, reports a total length, and can be
 * serialized and cloned, which implementations do through Object.clone.
 */
package com.webperfcenter.trainer.model.testplan;

import java.io.Serializable;
import java.util.List;

import com.dalvinia.util.Duration;

/**
 * A test plan as configured: makes the steps a load test goes through.
 */
public interface ISteppedTestPlanFactory extends Serializable, Cloneable
{
	/** The steps, in order. */
	List<IHumanReadableTestPlanStep> createTestPlan();

	/** The length of the whole plan. */
	Duration getTotalDurationHint();

	Object clone();
}
