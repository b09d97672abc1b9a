package com.dalvinia.plugin.wpicore.selections;

/**
 * An element selection below the testcase in the testcase's tree, so it has a parent.
 */
public interface ITestcaseElementTreeSelection extends ISingleTestcaseElementSelection
{
	/**
	 * @return a selection of the element holding this one.
	 */
	public IRepositoryElementSelection getParentSelection();
}
