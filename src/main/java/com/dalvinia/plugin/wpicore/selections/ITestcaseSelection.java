/*
 * A repository selection that can give the one testcase it lies in as an ITestcase.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;

/**
 * A selection within one testcase, of any kind (HTTP or browser), held in a repository.
 */
public interface ITestcaseSelection extends IRepositoryElementSelection
{
	public ITestcase getITestcase();
}
