/*
 * Builds a step list from a ramp: equal-length steps that raise the users by a fixed increase up
 * to the peak, then one final step for the rest of the duration. The constructor normalises its
 * inputs; only the duration can change afterwards.
 */
package com.webperfcenter.trainer.model.testplan.factories;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

/**
 * A plan made in the ramp editor: the test starts with the start users and adds the increase
 * every period until it reaches the peak, which it holds to the end of the test.
 */
public class RampTestPlan implements ISteppedTestPlanFactory
{
	/** 10 users for an hour. */
	public RampTestPlan()
	{
		this(10, 10, 60000, 10, 3600000);
	}

	public RampTestPlan(long start_users, long increase_users, long period_ms, long peak_users, long duration_ms)
	{
		_start_users = start_users;
		_increase_users = increase_users;
		// Periods are at least one second, so each step starts later than the one before.
		_period_ms = Math.max(1000, period_ms);
		// The peak is never below the start, so a start at or above the requested peak gives a
		// single step.
		_peak_users = Math.max(start_users, peak_users);
		_duration_ms = duration_ms;
	}

	public long getStartUsers()
	{
		return _start_users;
	}

	public long getIncreaseUsers()
	{
		return _increase_users;
	}

	public long getPeriodMillis()
	{
		return _period_ms;
	}

	public long getPeakUsers()
	{
		return _peak_users;
	}

	/** Sets the length of the test (the peak is held until it ends). */
	public void setTotalDuration(long duration_ms)
	{
		_duration_ms = duration_ms;
	}

	public List<IHumanReadableTestPlanStep> createTestPlan()
	{
		List<IHumanReadableTestPlanStep> steps = new ArrayList<IHumanReadableTestPlanStep>();
		long users = _start_users;
		for (long start = 0; ; start += _period_ms)
		{
			// Worked case: start 10, increase 5, period 60000, peak 20 and duration 300000 give 10
			// users from 0 for 60000, 15 from 60000 for 60000, then 20 from 120000 for 180000. An
			// increase of 0 or less stops after the first step.
			boolean last = users >= _peak_users || _increase_users <= 0;
			// If the ramp outlasts the duration, the last step's length is floored at 0 rather
			// than going negative.
			steps.add(new Step(users, start, last ? Math.max(0, _duration_ms - start) : _period_ms));
			if (last)
				return steps;
			// Capped at the peak, so 15 plus an increase of 10 with a peak of 20 gives 20, not 25.
			users = Math.min(_peak_users, users + _increase_users);
		}
	}

	public Duration getTotalDurationHint()
	{
		return Duration.millisecondsToDuration(_duration_ms);
	}

	@Override
	public Object clone()
	{
		try
		{
			// Every field is a primitive, so the shallow copy is independent; setTotalDuration on
			// the copy leaves the original alone.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("RampTestPlan.description", new Object[] { _start_users, _increase_users,
			DateUtil.toDurationString(_period_ms, 2), _peak_users });
	}

	/** One level of users. */
	private static class Step implements IHumanReadableTestPlanStep
	{
		Step(long users, long start_ms, long duration_ms)
		{
			_users = users;
			_start_ms = start_ms;
			_duration_ms = duration_ms;
		}

		public String getName()
		{
			return TextFactory.getText("RampTestPlan.step", new Object[] { _users });
		}

		public long getUserLevel()
		{
			return _users;
		}

		public long getStartTimeMillis()
		{
			return _start_ms;
		}

		public long getDurationMillis()
		{
			return _duration_ms;
		}

		public boolean isPaused()
		{
			return false;
		}

		private final long _users;
		private final long _start_ms;
		private final long _duration_ms;
	}

	private static final long serialVersionUID = 1L;

	private final long _start_users;
	private final long _increase_users;
	private final long _period_ms;
	private final long _peak_users;
	private long _duration_ms;
}
