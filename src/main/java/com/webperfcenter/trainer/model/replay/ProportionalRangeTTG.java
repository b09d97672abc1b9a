/*
 * Scales the recorded think time by a random percentage drawn uniformly between the two
 * variations, both included, in either order. Without distinct paces every call draws again. With
 * distinct paces each thread draws once, on first use, and keeps that share in a lazily built
 * ThreadLocal that isn't serialized.
 */
package com.webperfcenter.trainer.model.replay;

import java.util.concurrent.ThreadLocalRandom;

import com.webperfcenter.util.TextFactory;

/**
 * Waits a random share of the recorded time, between the negative and positive variation (in
 * percent: 50 and 150 give half to one and a half times). With distinct paces each virtual user
 * keeps one share for all its pages.
 */
public class ProportionalRangeTTG extends ThinkTimeGenerator
{
	public ProportionalRangeTTG(int negative_percent, int positive_percent)
	{
		_negative = negative_percent;
		_positive = positive_percent;
	}

	@Override
	public long getThinkTime(long recorded_ms)
	{
		// Long arithmetic that truncates: 2000 ms at a share of 75 gives 1500 ms.
		if (!_distinct_paces)
			return recorded_ms * drawShare() / 100;
		return recorded_ms * userShares().get() / 100;
	}

	/** A share of the recorded time (in percent) between the two variations. */
	private int drawShare()
	{
		// Ordering the bounds lets the two settings be given either way round; high + 1 makes the
		// upper bound reachable.
		int low = Math.min(_negative, _positive);
		int high = Math.max(_negative, _positive);
		return ThreadLocalRandom.current().nextInt(low, high + 1);
	}

	/** The share each virtual user (its own thread) draws once, with distinct paces. */
	private synchronized ThreadLocal<Integer> userShares()
	{
		// Synchronized so concurrent first calls share one ThreadLocal, which is also rebuilt here
		// after deserialization leaves the field null. A thread's share is fixed once drawn, so
		// later changes to the variations only reach threads that haven't drawn yet.
		if (_user_shares == null)
			_user_shares = ThreadLocal.withInitial(this::drawShare);
		return _user_shares;
	}

	public int getNegativeVariation()
	{
		return _negative;
	}

	public void setNegativeVariation(int percent)
	{
		_negative = percent;
	}

	public int getPositiveVariation()
	{
		return _positive;
	}

	public void setPositiveVariation(int percent)
	{
		_positive = percent;
	}

	public boolean isDistinctPaces()
	{
		return _distinct_paces;
	}

	public void setDistinctPaces(boolean distinct)
	{
		_distinct_paces = distinct;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("ThinkTime.range", new Object[] { Integer.valueOf(_negative), Integer.valueOf(_positive) });
	}

	private static final long serialVersionUID = 1L;

	private int _negative;
	private int _positive;
	private boolean _distinct_paces;
	private transient ThreadLocal<Integer> _user_shares;
}
