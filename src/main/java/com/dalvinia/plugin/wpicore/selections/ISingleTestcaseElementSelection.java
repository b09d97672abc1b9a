/*
 * One element of one testcase as a structured selection, which also names its source part, a
 * title, and the selections that come along with it.
 */
package com.dalvinia.plugin.wpicore.selections;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A selection of exactly one element (testcase, page, transaction, error...) of one testcase.
 */
public interface ISingleTestcaseElementSelection extends ISingleTestcaseMultipleElementsSelection, IStructuredSelection
{
	/**
	 * @return the id of the part that made this selection.
	 */
	public String getSource();

	public String getTitle();

	/**
	 * @return the selections of the elements that come along with this one (e.g. the pages of a
	 * testcase, the transactions of a page).
	 */
	public Collection<? extends ISingleTestcaseElementSelection> getInherentSelections();
}
