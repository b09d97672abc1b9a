package com.dalvinia.plugin.wpicore.selections;

import java.util.Collection;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection of any number of elements, possibly from several testcases.
 */
public interface IMultipleTestcasesMultipleElementsSelection extends ISelection
{
	/**
	 * @return each selected element as its own single-element selection.
	 */
	public Collection<? extends ISingleTestcaseElementSelection> getSelectedElements();
}
