/*
 * Gives the estimated length of a load test for a profile; each subclass supplies the estimate and
 * shares this clone, which makes a shallow copy through Object.clone.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

import com.dalvinia.util.Duration;

/**
 * How long a load test runs.
 */
public abstract class TestDurationConfiguration implements Serializable, Cloneable
{
	/** The expected length of the test of the profile (which may be null). */
	public abstract Duration getEstimatedDuration(LoadProfile profile);

	@Override
	public TestDurationConfiguration clone()
	{
		try
		{
			return (TestDurationConfiguration)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static final long serialVersionUID = 1L;
}
