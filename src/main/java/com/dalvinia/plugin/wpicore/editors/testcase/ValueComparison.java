/*
 * Immutable pair of a long value and an optional comparison value, from which absolute and
 * relative differences are derived. ComparisonFormatter reads the absolute one for cell text.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

/**
 * A value of a displayed element and, when a replay is compared with its testcase, the value of the
 * matching element of the testcase (null when there is none).
 */
public class ValueComparison
{
	public ValueComparison(long value, Long comparison)
	{
		_value = value;
		_comparison = comparison;
	}

	public long getValue()
	{
		return _value;
	}

	public Long getComparison()
	{
		return _comparison;
	}

	/** value - comparison, or null without a comparison. */
	public Long getDifference()
	{
		// For example, value 120 against comparison 100 gives 20, and 80 against 100 gives -20;
		// the sign is kept.
		return _comparison == null ? null : Long.valueOf(_value - _comparison.longValue());
	}

	/**
	 * The difference relative to the compared value (0.25 = 25% more), or null without a
	 * comparison or when the compared value is 0.
	 */
	public Double getProportionalDifference()
	{
		// A zero comparison is excluded so the division never yields an infinite or NaN ratio. For
		// example, 150 against 200 gives -0.25.
		if (_comparison == null || _comparison.longValue() == 0)
			return null;
		return Double.valueOf((_value - _comparison.longValue()) / (double) _comparison.longValue());
	}

	private final long _value;
	private final Long _comparison;
}
