/*
 * Applies the duration check to a web page, passing the page duration and the page name to the
 * shared evaluate.
 */
package com.dalvinia.datamodel.goals;

import com.webperfcenter.net.WebPage;

/**
 * The duration goal of a web page: the page duration (first request to last response) must not
 * exceed the maximum.
 */
public class PageDurationGoal extends DurationGoal
{
	/** The goal (ms) the user entered last, offered as the next default; 0 when none. */
	public static int LAST_ENTERED = 0;

	public PageDurationGoal(int max_duration_ms)
	{
		super(max_duration_ms);
	}

	public PerformanceGoalFailure evaluate(WebPage page)
	{
		// A page with no page transaction, or with no metrics on it, has not been measured, so it
		// cannot fail; the no-op check comes first and skips those lookups.
		if (isNoOp() || page.getPageTransaction() == null || page.getPageTransaction().getMetrics() == null)
			return null;
		return evaluate(page.getDuration(), page.getName());
	}

	private static final long serialVersionUID = 1L;
}
