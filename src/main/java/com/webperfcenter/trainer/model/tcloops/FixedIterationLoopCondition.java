/*
 * An exit condition that holds a loop count fixed at construction and returns it unchanged.
 */
package com.webperfcenter.trainer.model.tcloops;

/**
 * Stops after a number of loops.
 */
public class FixedIterationLoopCondition implements LoopExitCondition
{
	public FixedIterationLoopCondition(int iterations)
	{
		_iterations = iterations;
	}

	public int getLoopIterations()
	{
		return _iterations;
	}

	private static final long serialVersionUID = 1L;

	private final int _iterations;
}
