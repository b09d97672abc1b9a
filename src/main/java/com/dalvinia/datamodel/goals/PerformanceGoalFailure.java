/*
 * An immutable record of one missed goal, made by the goals' evaluate methods. The goal is typed
 * Object because the duration and failure-rate goals share no base type here.
 */
package com.dalvinia.datamodel.goals;

/**
 * A goal that was not met: the goal, the measured value and a description for the user.
 */
public class PerformanceGoalFailure
{
	public PerformanceGoalFailure(Object goal, double measured, String description)
	{
		_goal = goal;
		_measured = measured;
		_description = description;
	}

	public Object getGoal()
	{
		return _goal;
	}

	public double getMeasuredValue()
	{
		return _measured;
	}

	public String getDescription()
	{
		return _description;
	}

	@Override
	public String toString()
	{
		// Gives the user message, so a failure can be shown directly in a list.
		return _description;
	}

	private final Object _goal;
	private final double _measured;
	private final String _description;
}
