/*
 * A stateless singleton exit condition; readResolve returns INSTANCE on deserialization, so copies
 * read back are the one shared object.
 */
package com.webperfcenter.trainer.model.tcloops;

/**
 * Loops until the load test ends.
 */
public final class LoopForTestDurationCondition implements LoopExitCondition
{
	public static final LoopForTestDurationCondition INSTANCE = new LoopForTestDurationCondition();

	private LoopForTestDurationCondition()
	{
	}

	private Object readResolve()
	{
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
