/*
 * Applies the duration check to one HTTP transaction, taking the duration from its metrics.
 */
package com.dalvinia.datamodel.goals;

import com.dalvinia.net.http.HttpTransaction;

/**
 * The duration goal of one HTTP transaction: its measured duration must not exceed the maximum.
 */
public class TransactionDurationGoal extends DurationGoal
{
	/** The goal (ms) the user entered last, offered as the next default; 0 when none. */
	public static int LAST_ENTERED = 0;

	public TransactionDurationGoal(int max_duration_ms)
	{
		super(max_duration_ms);
	}

	public PerformanceGoalFailure evaluate(HttpTransaction txn)
	{
		// Without metrics the transaction was not measured, so it passes.
		if (isNoOp() || txn.getMetrics() == null)
			return null;
		// Names the transaction by its title, or by its full request URL when it has none; the URL
		// is built with the transaction's secure flag.
		return evaluate(txn.getMetrics().getDuration(), txn.getTitle() != null ? txn.getTitle() : txn.getRequest().getFullURL(txn.isSecure()));
	}

	private static final long serialVersionUID = 1L;
}
