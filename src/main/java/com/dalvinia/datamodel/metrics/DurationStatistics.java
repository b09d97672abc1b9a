/*
 * Computes the statistics over a sorted private copy of the values, so the minimum and maximum are
 * read from the ends of the array.
 */
package com.dalvinia.datamodel.metrics;

import java.util.Arrays;

/**
 * Count, minimum, average, maximum, standard deviation and percentiles of a series of values
 * (durations in ms, sizes...). Empty statistics give null for every value but the count.
 */
public class DurationStatistics
{
	public DurationStatistics(long... values)
	{
		// Clones before sorting, so the caller's array keeps its order.
		_values = values.clone();
		Arrays.sort(_values);
	}

	public int getCount()
	{
		return _values.length;
	}

	public Long getMin()
	{
		return _values.length == 0 ? null : _values[0];
	}

	public Long getMax()
	{
		return _values.length == 0 ? null : _values[_values.length - 1];
	}

	public Double getAverage()
	{
		return _values.length == 0 ? null : Arrays.stream(_values).average().getAsDouble();
	}

	/** The population standard deviation. */
	public Double getStandardDeviation()
	{
		if (_values.length == 0)
			return null;
		double avg = getAverage();
		double sum = 0;
		for (long v : _values)
			sum += (v - avg) * (v - avg);
		// Divides by the count, not by the count minus one: the values 2 and 4 give an average of
		// 3 and a deviation of 1.
		return Math.sqrt(sum / _values.length);
	}

	/** The smallest value that at least the given percentage (0-100) of the values do not exceed. */
	public Long getPercentile(double percent)
	{
		if (_values.length == 0)
			return null;
		// Nearest-rank method: for 10 values and 90, the rank is ceil(9.0) = 9, so the 9th
		// smallest value (index 8) is returned. A percentage of 0 clamps to the minimum, and one
		// over 100 clamps to the maximum.
		int rank = (int) Math.ceil(percent / 100.0 * _values.length);
		return _values[Math.max(0, Math.min(_values.length, rank) - 1)];
	}

	private final long[] _values;
}
