/*
 * An exit condition that only holds a user variable name, fixed at construction and returned as
 * given.
 */
package com.webperfcenter.trainer.model.tcloops;

/**
 * Stops when the named user variable is set.
 */
public class UserVariableExitCondition implements LoopExitCondition
{
	public UserVariableExitCondition(String name)
	{
		_name = name;
	}

	public String getUserVariableName()
	{
		return _name;
	}

	private static final long serialVersionUID = 1L;

	private final String _name;
}
