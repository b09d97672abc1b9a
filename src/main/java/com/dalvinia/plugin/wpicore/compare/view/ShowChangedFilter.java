/*
 * Filters diff viewers through a checkbox action. When the action is checked, diff elements of
 * kind NO_CHANGE are hidden; non-diff elements always pass. The checked state is read on every
 * filtering pass, so viewers must refresh after a toggle.
 */
package com.dalvinia.plugin.wpicore.compare.view;

import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ShowChangedFilter
	extends ViewerFilter
{
	public ShowChangedFilter(IAction action)
	{
		if (action == null)
			throw new NullPointerException("action");
		_show_changed_action = action;
	}
	@Override
	public Object[] filter(
		Viewer viewer,
		Object parent,
		Object[] elements
		)
	{
		// When unchecked, the array is returned as is, skipping the per-element select calls.
		if (_show_changed_action.isChecked() == false)
			return elements;
		return super.filter(viewer, parent, elements);
	}
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		return _show_changed_action.isChecked() == false
			|| ((element instanceof IDiffElement) == false)
			|| ((IDiffElement)element).getKind() != Differencer.NO_CHANGE;
	}

	private final IAction _show_changed_action;
}
