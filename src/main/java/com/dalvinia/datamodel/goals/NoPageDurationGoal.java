/*
 * A page goal whose isNoOp is true, so both of its evaluate methods always return null.
 */
package com.dalvinia.datamodel.goals;

/**
 * "No goal" for a page: overrides a testcase default with nothing; never fails.
 */
public class NoPageDurationGoal extends PageDurationGoal
{
	public NoPageDurationGoal()
	{
		// Evaluate never compares against this maximum.
		super(Integer.MAX_VALUE);
	}

	@Override
	public boolean isNoOp()
	{
		return true;
	}

	private static final long serialVersionUID = 1L;
}
