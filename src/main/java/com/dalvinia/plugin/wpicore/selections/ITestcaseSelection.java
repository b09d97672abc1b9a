package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection within one testcase, of any kind (HTTP or browser).
 */
public interface ITestcaseSelection extends ISelection
{
	public ITestcase getITestcase();
}
