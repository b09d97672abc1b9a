/*
 * Base for virtual user profiles: a subclass maps the milliseconds elapsed in a test to a number
 * of running users, and all subclasses share this shallow clone.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

/**
 * How many virtual users run over the time of a load test.
 */
public abstract class VUProfile implements Serializable, Cloneable
{
	/** The users running at that time of the test. */
	public abstract int getUsersAt(long elapsed_ms);

	@Override
	public VUProfile clone()
	{
		try
		{
			return (VUProfile)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static final long serialVersionUID = 1L;
}
