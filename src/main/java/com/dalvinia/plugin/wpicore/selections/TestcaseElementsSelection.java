/*
 * Wraps a fixed list of single-testcase element selections so one object serves both as a
 * multiple-testcase selection and as a JFace structured selection. The structured view is built on
 * demand. Each wrapped selection contributes its first element, in list order, so size, iterator
 * and array always match the number of wrapped selections.
 */
package com.dalvinia.plugin.wpicore.selections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Several element selections, possibly from different testcases. As a structured selection it
 * holds the selected elements themselves, in the order given.
 */
public class TestcaseElementsSelection implements IMultipleTestcasesMultipleElementsSelection, IStructuredSelection
{
	public TestcaseElementsSelection(Collection<? extends ISingleTestcaseElementSelection> selections)
	{
		// Copied into an unmodifiable list, so later changes to the caller's collection never
		// reach this selection, and callers of getSelectedElements can't alter it.
		_selections=Collections.unmodifiableList(new ArrayList<ISingleTestcaseElementSelection>(selections));
	}

	public Collection<? extends ISingleTestcaseElementSelection> getSelectedElements()
	{ return _selections; }

	public boolean isEmpty()
	{ return _selections.isEmpty(); }

	public Object getFirstElement()
	{ return _selections.isEmpty() ? null : _selections.get(0).getFirstElement(); }

	public Iterator iterator()
	{ return toList().iterator(); }

	public int size()
	{ return _selections.size(); }

	public Object[] toArray()
	{ return toList().toArray(); }

	public List toList()
	{
		List<Object> elements=new ArrayList<Object>(_selections.size());
		for(ISingleTestcaseElementSelection selection : _selections)
			elements.add(selection.getFirstElement());
		return elements;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Exact class comparison: an instance of a subclass is never equal to this class, even
		// with the same selections.
		if(obj==null || obj.getClass()!=getClass())
			return false;
		return _selections.equals(((TestcaseElementsSelection)obj)._selections);
	}

	@Override
	public int hashCode()
	{ return _selections.hashCode(); }

	@Override
	public String toString()
	{ return "elements="+_selections; }

	private final List<ISingleTestcaseElementSelection> _selections;
}
