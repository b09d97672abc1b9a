/*
 * Keeps an editor command enabled only while the editor's selection can have its duration goal
 * edited, and opens the goal editor for it when run. The constructor registers a selection
 * listener and evaluates the current selection at once. Every later change goes through
 * updateSelection, which rebuilds the editing context with createContext and sets the enabled
 * state from whether one was built. execute only uses the context built last. dispose drops that
 * context and unregisters the listener; until then the pane's selection provider keeps a reference
 * to this handler through the listener.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.editors.testcase.UserIntentSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Command ...performancegoals.EditPerformanceGoal: edits the duration goal of the selected pages,
 * or of the selected transactions. Enabled for a selection of only pages or only transactions of a
 * writable testcase.
 */
public class EditDurationGoalHandler extends AbstractHandler
{
	public EditDurationGoalHandler(TestcaseEditorPane pane)
	{
		_editor = pane;
		pane.getSelectionProvider().addSelectionChangedListener(_listener);
		// Evaluated once here because the listener only reports later changes; without this call
		// the handler would start disabled until the selection moved.
		updateSelection(pane.getSelectionProvider().getSelection());
	}

	public Object execute(ExecutionEvent event)
	{
		// The context is null when the command is disabled or after dispose, and running then does
		// nothing.
		if (_context != null)
			_context.openGoalEditor(_editor);
		return null;
	}

	void updateSelection(ISelection selection)
	{
		_context = createContext(selection);
		// The handler is enabled exactly when a context exists, so enablement and execute always
		// agree.
		setBaseEnabled(_context != null);
	}

	private DurationGoalEditingContext<?, ?> createContext(ISelection selection)
	{
		// A read-only testcase, or a selection of any other kind, never gets a context, so the
		// command stays disabled.
		if (_editor.getTestcaseSelection().isReadOnly() || !(selection instanceof IMultipleTestcasesMultipleElementsSelection))
			return null;
		Collection<WebPage> pages = new ArrayList<WebPage>();
		Collection<HttpTransaction> txns = new ArrayList<HttpTransaction>();
		try
		{
			// An IllegalArgumentException raised while building or reading the intent is caught
			// below and treated as no context.
			UserIntentSelection intent = new UserIntentSelection((IMultipleTestcasesMultipleElementsSelection) selection);
			for (ISingleTestcaseElementSelection target : intent.getTargets())
			{
				if (target instanceof WebPageSelection)
					pages.add(((WebPageSelection) target).getWebPage());
				else if (target instanceof TransactionSelection)
					txns.add(((TransactionSelection) target).getTransaction());
				else
					return null;
			}
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		// Exactly one of the two kinds must be present. Two pages give a page context, while a
		// page plus a transaction, or an empty target list, give null.
		if (!pages.isEmpty() && txns.isEmpty())
			return DurationGoalEditingContextFactory.createPageContext(pages, _editor.getTestcaseSelection().getDisplayedTestcase());
		if (pages.isEmpty() && !txns.isEmpty())
			return DurationGoalEditingContextFactory.createTransactionContext(txns, _editor.getTestcaseSelection().getDisplayedTestcase());
		return null;
	}

	@Override
	public void dispose()
	{
		_context = null;
		// Unregisters the listener added in the constructor, so later selection changes no longer
		// reach this handler.
		_editor.getSelectionProvider().removeSelectionChangedListener(_listener);
		super.dispose();
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it.
	 */
	private final ISelectionChangedListener _listener = new ISelectionChangedListener()
	{
		public void selectionChanged(SelectionChangedEvent event)
		{
			updateSelection(event.getSelection());
		}
	};

	private final TestcaseEditorPane _editor;
	private DurationGoalEditingContext<?, ?> _context;
}
