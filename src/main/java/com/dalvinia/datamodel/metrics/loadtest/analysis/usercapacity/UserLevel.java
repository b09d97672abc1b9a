/*
 * Describes a user count with a tolerance and tells which test-summary samples fall within it;
 * instances are immutable and sort by user count alone.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.io.Serializable;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

/**
 * A number of users, give or take a range: the test-summary samples whose user count lies within
 * [users - range, users + range] belong to it.
 */
public class UserLevel implements Serializable, Comparable<UserLevel>
{
	public UserLevel(int users, int range)
	{
		if (users < 0 || range < 0)
			throw new IllegalArgumentException("negative user level " + users + "+-" + range);
		_users = users;
		_range = range;
	}

	/** Reads "100" or "100+-10". */
	public static UserLevel parse(String text)
	{
		// Whitespace around "+-" is allowed, so "100 +- 10" gives users 100 and range 10.
		// Non-numbers throw NumberFormatException, and negatives throw the constructor's
		// IllegalArgumentException.
		String[] parts = text.trim().split("\\s*\\+-\\s*");
		if (parts.length > 2)
			throw new IllegalArgumentException(text);
		return new UserLevel(Integer.parseInt(parts[0]), parts.length == 2 ? Integer.parseInt(parts[1]) : 0);
	}

	public int getUsers()
	{
		return _users;
	}

	public int getRange()
	{
		return _range;
	}

	public boolean matches(Number users)
	{
		// Compares as doubles, so fractional values work too: 100+-10 accepts 90 through 110
		// inclusive, and 89.5 is out.
		return users != null && Math.abs(users.doubleValue() - _users) <= _range;
	}

	/** The number of test-summary samples of the result at this level. */
	public int countMatchingSamples(LoadtestResult result)
	{
		TestSummaryMetricDefinition def = result.getDefinition().getTestSummaryDefinition();
		IMetricSet set = result.getMetricSetMap().getSet(def.getSetId());
		// The index comes from the test-summary definition, so the count covers that set only.
		int index = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		int count = 0;
		if (set != null)
			for (ISample sample : set.getSamples())
				if (sample.getMetric(index) instanceof Number && matches((Number) sample.getMetric(index)))
					count++;
		return count;
	}

	public int compareTo(UserLevel other)
	{
		// Levels with the same users but different ranges compare as 0, though equals tells them
		// apart; a stable sort keeps both in their previous order.
		return Integer.compare(_users, other._users);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UserLevel && ((UserLevel) o)._users == _users && ((UserLevel) o)._range == _range;
	}

	@Override
	public int hashCode()
	{
		return _users * 31 + _range;
	}

	@Override
	public String toString()
	{
		return _range == 0 ? Integer.toString(_users) : _users + "+-" + _range;
	}

	private static final long serialVersionUID = 1L;

	private final int _users;
	private final int _range;
}
