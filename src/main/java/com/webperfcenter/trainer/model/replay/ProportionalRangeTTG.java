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
		int low = Math.min(_negative, _positive);
		int high = Math.max(_negative, _positive);
		return recorded_ms * ThreadLocalRandom.current().nextInt(low, high + 1) / 100;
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
}
