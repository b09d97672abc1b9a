/*
 * Holds a fixed, sorted list of user levels that callers build up with add and removeLevelAt;
 * getLevels ignores the result and returns a copy.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/** User levels listed by the user. */
public class ManualUserLevelSelector extends UserLevelSelector
{
	/** Starts with the given levels (none when null). */
	public ManualUserLevelSelector(List<UserLevel> levels)
	{
		if (levels != null)
			_levels.addAll(levels);
		Collections.sort(_levels);
	}

	public void add(UserLevel level)
	{
		// Duplicates are judged by equals (users and range), and the list is re-sorted by user
		// count, so removeLevelAt indices follow ascending order.
		if (!_levels.contains(level))
			_levels.add(level);
		Collections.sort(_levels);
	}

	public void removeLevelAt(int index)
	{
		_levels.remove(index);
	}

	@Override
	public List<UserLevel> getLevels(LoadtestResult result)
	{
		return new ArrayList<UserLevel>(_levels);
	}

	private static final long serialVersionUID = 1L;

	private final ArrayList<UserLevel> _levels = new ArrayList<UserLevel>();
}
