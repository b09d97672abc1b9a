/*
 * Samples a load profile's user count at every whole minute of its estimated duration and tracks
 * the peak; all work is done in the constructor, so the getters only return stored results.
 */
package com.webperfcenter.trainer.model.testplan;

import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Runs a load profile's user plan (its test plan, else its VU profile) on paper, minute by minute:
 * the peak of users and the length.
 */
public class TestPlanSimulator
{
	public static final long SAMPLE_MS = 60000;

	public TestPlanSimulator(LoadProfile profile)
	{
		_elapsed = profile.estimateTotalDuration();
		// One sample per full minute plus one at the start: 150000 ms gives 3 samples, at 0, 60000
		// and 120000 ms.
		_samples = new long[(int)(_elapsed / SAMPLE_MS) + 1];
		for (int i = 0; i < _samples.length; i++)
		{
			_samples[i] = profile.getUsersAt(Math.min(i * SAMPLE_MS, _elapsed));
			_max_users = Math.max(_max_users, _samples[i]);
		}
	}

	public long getMaxUsers()
	{
		return _max_users;
	}

	/** Milliseconds the plan lasts. */
	public long getElapsedTime()
	{
		return _elapsed;
	}

	/** Users at each minute from the start. */
	public long[] getSamples()
	{
		return _samples;
	}

	private final long _elapsed;
	private final long[] _samples;
	private long _max_users;
}
