/*
 * Gives user levels at fixed steps from start up to and including end, each with the same range,
 * without looking at the result.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/** User levels at even steps: start, start + interval, ... up to end, each give or take range. */
public class IncrementalUserLevelSelector extends UserLevelSelector
{
	public IncrementalUserLevelSelector(int start, int end, int interval, int range)
	{
		// A zero or negative step would keep the loop in getLevels from ever reaching end.
		if (interval <= 0)
			throw new IllegalArgumentException("interval must be positive: " + interval);
		_start = start;
		_end = end;
		_interval = interval;
		_range = range;
	}

	public int getStart()
	{
		return _start;
	}

	public int getEnd()
	{
		return _end;
	}

	public int getInterval()
	{
		return _interval;
	}

	public int getRange()
	{
		return _range;
	}

	@Override
	public List<UserLevel> getLevels(LoadtestResult result)
	{
		List<UserLevel> levels = new ArrayList<UserLevel>();
		// Start 10, end 50 and interval 20 give 10, 30 and 50; end 45 gives 10 and 30. A start
		// above end gives an empty list.
		for (int users = _start; users <= _end; users += _interval)
			levels.add(new UserLevel(users, _range));
		return levels;
	}

	private static final long serialVersionUID = 1L;

	private final int _start;
	private final int _end;
	private final int _interval;
	private final int _range;
}
