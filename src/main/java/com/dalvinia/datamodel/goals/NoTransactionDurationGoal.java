/*
 * A transaction goal whose isNoOp is true, so both of its evaluate methods always return null
 * whatever the duration.
 */
package com.dalvinia.datamodel.goals;

/**
 * "No goal" for a transaction: overrides a testcase default with nothing; never fails.
 */
public class NoTransactionDurationGoal extends TransactionDurationGoal
{
	public NoTransactionDurationGoal()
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
