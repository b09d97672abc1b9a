/*
 * Identifies one metric by its set id and its index within that set, and stores it to and reads it
 * back from a "set,index" string.
 */
package com.dalvinia.datamodel.metrics.loadtest;

/** A chosen metric: a set id and the metric's index in that set, stored as "set,index". */
public class MetricSelection
{
	public final int _set_id;
	public final int _metric_index;

	public MetricSelection(int set_id, int metric_index)
	{
		_set_id = set_id;
		_metric_index = metric_index;
	}

	/** Reads what {@link #saveAsString()} wrote; throws NumberFormatException when malformed. */
	public MetricSelection(String saved)
	{
		int comma = saved.indexOf(',');
		if (comma < 0)
			throw new NumberFormatException(saved);
		// Spaces around either number are trimmed, so " 12 , 4" reads as set 12, index 4. For
		// "1,2,3" the text after the first comma is "2,3", and parsing it throws
		// NumberFormatException.
		_set_id = Integer.parseInt(saved.substring(0, comma).trim());
		_metric_index = Integer.parseInt(saved.substring(comma + 1).trim());
	}

	public String saveAsString()
	{
		return _set_id + "," + _metric_index;
	}
}
