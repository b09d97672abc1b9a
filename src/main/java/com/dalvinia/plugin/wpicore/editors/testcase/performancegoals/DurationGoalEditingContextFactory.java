/*
 * Non-instantiable factory that builds the two anonymous DurationGoalEditingContext variants. Each
 * variant binds the provider methods to one model. Pages read and write WebPage performance goals
 * and fall back to the testcase's default duration goal. Transactions use their own duration goal
 * and the testcase's default transaction duration goal. createCellEditorContext picks the variant
 * from the type of a cell's element.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;

import java.util.Collection;
import java.util.Collections;

/**
 * Makes the {@link DurationGoalEditingContext} for pages or for transactions.
 */
final class DurationGoalEditingContextFactory
{
	private DurationGoalEditingContextFactory()
	{
	}

	/**
	 * For a cell: a transaction, a page, or a URL match group (its transactions). Null for other
	 * elements.
	 */
	static DurationGoalEditingContext<?, ?> createCellEditorContext(Object element, HTTPTestCase testcase)
	{
		// A single transaction or page is wrapped in a singleton collection, so every context
		// edits a collection.
		if (element instanceof HttpTransaction)
			return createTransactionContext(Collections.singleton((HttpTransaction) element), testcase);
		if (element instanceof WebPage)
			return createPageContext(Collections.singleton((WebPage) element), testcase);
		// A URL match group edits all its exact-match transactions together, and one undoable
		// operation covers them all.
		if (element instanceof UrlMatchGroup)
			return createTransactionContext(((UrlMatchGroup) element).getExactMatches(), testcase);
		// Callers must handle null for any other element type.
		return null;
	}

	static DurationGoalEditingContext<WebPage, PageDurationGoal> createPageContext(Collection<WebPage> pages, HTTPTestCase testcase)
	{
		return new DurationGoalEditingContext<WebPage, PageDurationGoal>(pages, testcase)
		{
			public PageDurationGoal getCustomGoal(WebPage page)
			{
				return page.getPerformanceGoal();
			}

			// The parameter is typed Object by the provider interface and is cast to HTTPTestCase,
			// so passing anything else throws ClassCastException.
			public PageDurationGoal getDefaultGoal(Object tc)
			{
				return ((HTTPTestCase) tc).getDefaultDurationGoal();
			}

			public PageDurationGoal createNoDurationGoal()
			{
				return new NoPageDurationGoal();
			}

			public PageDurationGoal createDurationGoal(int max_duration_ms)
			{
				return new PageDurationGoal(max_duration_ms);
			}

			@Override
			protected void setCustomGoal(WebPage page, PageDurationGoal goal)
			{
				// A null goal clears the page's own goal, so the page uses the testcase default.
				page.setPerformanceGoal(goal);
			}

			@Override
			protected void rememberEntered(PageDurationGoal goal)
			{
				// Stores only the maximum duration, in a static field shared by all page contexts.
				// openGoalEditor calls this only for non-null, non-no-op goals.
				PageDurationGoal.LAST_ENTERED = goal.getMaxDuration();
			}
		};
	}

	static DurationGoalEditingContext<HttpTransaction, TransactionDurationGoal> createTransactionContext(Collection<HttpTransaction> txns, HTTPTestCase testcase)
	{
		return new DurationGoalEditingContext<HttpTransaction, TransactionDurationGoal>(txns, testcase)
		{
			public TransactionDurationGoal getCustomGoal(HttpTransaction txn)
			{
				return txn.getDurationGoal();
			}

			public TransactionDurationGoal getDefaultGoal(Object tc)
			{
				return ((HTTPTestCase) tc).getDefaultTransactionDurationGoal();
			}

			public TransactionDurationGoal createNoDurationGoal()
			{
				return new NoTransactionDurationGoal();
			}

			public TransactionDurationGoal createDurationGoal(int max_duration_ms)
			{
				return new TransactionDurationGoal(max_duration_ms);
			}

			@Override
			protected void setCustomGoal(HttpTransaction txn, TransactionDurationGoal goal)
			{
				// A null goal clears the transaction's own goal, so the transaction uses the
				// testcase default.
				txn.setDurationGoal(goal);
			}

			@Override
			protected void rememberEntered(TransactionDurationGoal goal)
			{
				// Stores only the maximum duration, in a static field shared by all transaction
				// contexts; it is never called with a null or no-op goal.
				TransactionDurationGoal.LAST_ENTERED = goal.getMaxDuration();
			}
		};
	}
}
