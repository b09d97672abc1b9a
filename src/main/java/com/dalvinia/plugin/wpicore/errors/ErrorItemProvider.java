/*
 * Turns a viewer input into ErrorItems plus a label naming their source, serving both the table
 * rows and the panel title. Nothing is cached: every call rebuilds the list from the selection.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ErrorItemProvider implements IStructuredContentProvider
{
	public static final class ErrorItemProvision
	{
		public final String text;
		public final List<ErrorItem> errors;

		public ErrorItemProvision(String text, List<ErrorItem> errors)
		{
			this.text = text;
			this.errors = errors;
		}
	}
	ErrorItemProvider()
	{
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object old_error_source, final Object new_error_source)
	{
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public Object[] getElements(Object input)
	{
		return getErrorItemProvision(input).errors.toArray();
	}

	/**
	 * For example, three items from a replay named Login give "3 error(s) in Login".
	 */
	public String getText(Object input)
	{
		ErrorItemProvision provision = getErrorItemProvision(input);
		return provision.errors.size() + " error(s) in " + provision.text;
	}
	/**
	 * A test case selection uses its replay when present, else its root test case, for both the
	 * name and the items; a results selection uses the load test result. The two checks are
	 * independent, so an input of both kinds gets the results name and both lists. Any other input
	 * yields no items and empty text.
	 */
	public ErrorItemProvision getErrorItemProvision(Object input)
	{
		List<ErrorItem> elements = new ArrayList<ErrorItem>();
		String text = "";
		if (input instanceof ISingleTestcaseMultipleElementsSelection)
		{
			ISingleTestcaseMultipleElementsSelection selection = (ISingleTestcaseMultipleElementsSelection) input;
			text = selection.getReplay() != null ? selection.getReplay().getName() : selection.getRootTestcase().getName();
			elements.addAll(selection.getReplay() != null
				? ErrorItem.collect(selection.getRepository(), selection.getReplay())
				: ErrorItem.collect(selection.getRepository(), selection.getRootTestcase()));
		}
		if (input instanceof ResultsSelection)
		{
			ResultsSelection selection = (ResultsSelection) input;
			text = selection.getResult().getName();
			elements.addAll(ErrorItem.collect(selection.getRepository(), selection.getResult()));
		}
		return new ErrorItemProvision(text, elements);
	}
}
