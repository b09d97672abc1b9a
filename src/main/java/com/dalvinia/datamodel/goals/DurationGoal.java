/*
 * Holds a maximum duration in milliseconds and judges measured durations against it. Subclasses
 * feed it page or transaction durations, and a subclass may declare itself no-op, which evaluate
 * checks first. A failure carries the goal, the measured value and a localized message built from
 * both durations.
 */
package com.dalvinia.datamodel.goals;

import java.io.Serializable;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

/**
 * A goal on the duration of a page or transaction: met while the measured duration does not exceed
 * the maximum. A no-op goal ("no goal") is never failed.
 */
public abstract class DurationGoal implements Serializable
{
	protected DurationGoal(int max_duration_ms)
	{
		_max_duration = max_duration_ms;
	}

	/** The longest duration, in milliseconds, that still meets the goal. */
	public int getMaxDuration()
	{
		return _max_duration;
	}

	/**
	 * Subclasses that stand for "no goal" return true, and evaluate then always returns null.
	 */
	public boolean isNoOp()
	{
		return false;
	}

	/**
	 * @return the failure when the duration exceeds the goal, else null (also for no-op goals and
	 *         negative, i.e. unmeasured, durations).
	 */
	public PerformanceGoalFailure evaluate(long duration_ms, String item_name)
	{
		// A duration equal to the maximum passes: with a 3000 ms goal, 3000 returns null and 3001
		// returns a failure. A negative duration means nothing was measured, so it never fails.
		if (isNoOp() || duration_ms < 0 || duration_ms <= _max_duration)
			return null;
		return new PerformanceGoalFailure(this, duration_ms, TextFactory.getText("DurationGoal.failure", item_name,
				DateUtil.toDurationString(duration_ms, 2), DateUtil.toDurationString(_max_duration, 2)));
	}

	@Override
	public boolean equals(Object o)
	{
		// Goals match only with the exact same class and maximum, so a page goal and a transaction
		// goal of 3000 ms are not equal.
		return o != null && o.getClass() == getClass() && ((DurationGoal) o)._max_duration == _max_duration;
	}

	@Override
	public int hashCode()
	{
		// Mixes the class in, in step with equals, so goals of different classes with the same
		// maximum usually hash apart.
		return getClass().hashCode() * 31 + _max_duration;
	}

	private static final long serialVersionUID = 1L;

	private final int _max_duration;
}
