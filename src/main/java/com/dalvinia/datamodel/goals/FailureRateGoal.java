/*
 * Holds a maximum failure fraction and judges attempt and failure counts against it. find picks
 * this goal out of a mixed goal collection. A failure carries the goal, the measured rate and a
 * message with both values shown as percentages.
 */
package com.dalvinia.datamodel.goals;

import java.io.Serializable;
import java.util.Collection;

import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;

/**
 * A goal on the failure rate (failures / attempts, as a fraction) of a page, transaction or whole
 * load test. A negative maximum makes it a no-op goal.
 */
public class FailureRateGoal implements Serializable
{
	public FailureRateGoal(double max_rate)
	{
		_max_rate = max_rate;
	}

	/** A no-op goal ("no goal"). */
	public static FailureRateGoal createNoOp()
	{
		// Any negative maximum makes isNoOp true; -1 is the value used here.
		return new FailureRateGoal(-1);
	}

	/** @return the first failure-rate goal among the goals, or null. */
	public static FailureRateGoal find(Collection<?> goals)
	{
		// Scans in iteration order and returns the first match; a null collection, or one with no
		// failure-rate goal, gives null.
		if (goals != null)
			for (Object goal : goals)
				if (goal instanceof FailureRateGoal)
					return (FailureRateGoal) goal;
		return null;
	}

	/** The highest failure fraction (0.05 = 5%) that still meets the goal. */
	public double getMaxRate()
	{
		return _max_rate;
	}

	public boolean isNoOp()
	{
		return _max_rate < 0;
	}

	/** @return the failure when failures/attempts exceeds the maximum rate, else null. */
	public PerformanceGoalFailure evaluate(long attempts, long failures, String item_name)
	{
		// With no attempts no rate can be measured, so the goal passes; this also keeps the
		// division below from dividing by zero.
		if (isNoOp() || attempts <= 0)
			return null;
		double rate = (double) failures / attempts;
		// A rate equal to the maximum passes: with a 0.05 goal, 5 failures in 100 attempts (0.05)
		// pass and 6 in 100 (0.06) fail.
		if (rate <= _max_rate)
			return null;
		return new PerformanceGoalFailure(this, rate, TextFactory.getText("FailureRateGoal.failure",
				item_name, NumberUtil.formatFractionAsPercent(rate), NumberUtil.formatFractionAsPercent(_max_rate)));
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares only the maximum.
		return o instanceof FailureRateGoal && ((FailureRateGoal) o)._max_rate == _max_rate;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(_max_rate);
	}

	private static final long serialVersionUID = 1L;

	private final double _max_rate;
}
