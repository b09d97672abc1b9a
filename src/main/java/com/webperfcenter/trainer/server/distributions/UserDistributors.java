/*
 * Splits a user count over the engines by one of three rules. The rule currently chosen is kept in
 * a volatile static field shared by all callers.
 */
package com.webperfcenter.trainer.server.distributions;

/**
 * How the virtual users of a load test are spread over the load engines.
 */
public enum UserDistributors
{
	/** Each engine gets users in proportion to its capacity. */
	PROPORTIONAL_TO_CAPACITY,
	/** Every engine gets the same number of users, whatever its capacity. */
	EQUAL_DISTRIBUTION_UNSAFE,
	/** Every engine gets the same number, but no more than its capacity; the rest go to the others. */
	EQUAL_DISTRIBUTION_SAFE;

	/** The users for each engine, given each engine's capacity in users. */
	public int[] distribute(int users, int[] capacities)
	{
		int n = capacities.length;
		int[] result = new int[n];
		if (n == 0)
			return result;
		if (this == PROPORTIONAL_TO_CAPACITY)
		{
			long total = 0;
			for (int c : capacities)
				total += c;
			int given = 0;
			// Each engine first gets its share rounded down: 10 users over capacities 3 and 1 give
			// 7 and 2, leaving 1. When the capacities sum to zero this loop gives nothing.
			for (int i = 0; i < n && total > 0; i++)
				given += result[i] = (int)(users * (long)capacities[i] / total);
			// The remainder is dealt one at a time from the first engine, ignoring capacity, so
			// the example ends with 8 and 2. With a zero total, all users are dealt round robin.
			for (int i = 0; given < users; i = (i + 1) % n, given++)
				result[i]++;
			return result;
		}
		boolean safe = this == EQUAL_DISTRIBUTION_SAFE;
		// Deals users round robin, one at a time. In safe mode an engine at capacity is skipped,
		// and n skips in a row mean every engine is full, so the loop stops and the extra users
		// stay unassigned: 5 users over capacities 1 and 3 give 1 and 3. A user count of zero or
		// less gives all zeros.
		for (int left = users, i = 0, stuck = 0; left > 0 && stuck < n; i = (i + 1) % n)
		{
			if (safe && result[i] >= capacities[i])
			{
				stuck++;
				continue;
			}
			stuck = 0;
			result[i]++;
			left--;
		}
		return result;
	}

	public static UserDistributors getCurrentUserDistributor()
	{
		return _current;
	}

	public static void setCurrentUserDistributor(UserDistributors distributor)
	{
		_current = distributor;
	}

	private static volatile UserDistributors _current = PROPORTIONAL_TO_CAPACITY;
}
