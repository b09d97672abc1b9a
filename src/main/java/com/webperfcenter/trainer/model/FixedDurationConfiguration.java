/*
 * Keeps a test duration as a count plus a unit, minutes or hours, and turns it into a Duration for
 * the estimate; the load profile is not used.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.util.Duration;

/**
 * The test runs for a set time, counted in minutes or hours.
 */
public class FixedDurationConfiguration extends TestDurationConfiguration
{
	public static final int MINUTES = 0;
	public static final int HOURS = 1;

	public FixedDurationConfiguration()
	{
		setDefaultRunConfiguration();
	}

	public FixedDurationConfiguration(Duration duration)
	{
		setRunDuration(duration);
	}

	/** One hour. */
	public void setDefaultRunConfiguration()
	{
		_units = HOURS;
		_duration = 1;
	}

	public void setRunDuration(int value)
	{
		// Changes only the count and keeps the unit, so 2 set after the default means two hours.
		_duration = value;
	}

	/** Whole minutes of the duration (rounded up). */
	public void setRunDuration(Duration duration)
	{
		_units = MINUTES;
		// Rounds up to whole minutes: 90,000 ms gives (90,000 + 59,999) / 60,000 = 2, 60,000 ms
		// gives 1, and 0 gives 0.
		_duration = (int)((duration.toMilliSeconds() + 59999) / 60000);
	}

	/** MINUTES or HOURS. */
	public void setRunUnits(int units)
	{
		_units = units;
	}

	@Override
	public Duration getEstimatedDuration(LoadProfile profile)
	{
		return new Duration(_duration, _units == HOURS ? Duration.Unit.HOURS : Duration.Unit.MINUTES);
	}

	private static final long serialVersionUID = 1L;

	private int _duration;
	private int _units;
}
