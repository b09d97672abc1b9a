/*
 * Pairs a time with a values array whose positions follow the metric order of the set definition.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/** A stored sample: a time and one value per metric of the set. */
public class Sample implements ISample, Serializable
{
	public Sample(long time, Object[] values)
	{
		_time = time;
		_values = values;
	}

	public long getTime()
	{
		return _time;
	}

	public Object getMetric(int index)
	{
		// An out-of-range index, including -1 from a failed findDefinitionIndex, gives null rather
		// than an exception.
		return index >= 0 && index < _values.length ? _values[index] : null;
	}

	private static final long serialVersionUID = 1L;

	private final long _time;
	private final Object[] _values;
}
