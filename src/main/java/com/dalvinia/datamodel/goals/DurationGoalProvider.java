/*
 * Lets one goal selector work on pages, transactions or other elements alike: it reads an
 * element's own goal or the testcase default, and it makes goals of the matching type.
 */
package com.dalvinia.datamodel.goals;

/**
 * Reads and makes the duration goals of one kind of element (T) for a goal selector.
 */
public interface DurationGoalProvider<T, G extends DurationGoal>
{
	/** The element's own goal: null when it uses the testcase default. */
	G getCustomGoal(T element);

	/** The default goal of the testcase (of whatever testcase type), or null. */
	G getDefaultGoal(Object testcase);

	G createNoDurationGoal();

	G createDurationGoal(int max_duration_ms);
}
