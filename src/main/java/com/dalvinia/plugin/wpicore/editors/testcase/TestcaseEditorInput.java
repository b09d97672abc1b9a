/*
 * Extends the repository element input contract with a getter and a setter for the testcase name;
 * implementations decide how it is stored.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.editors.INamedRepositoryElementEditorInput;

/**
 * Input of an editor showing one testcase (HTTP or browser) of a repository, by name.
 */
public interface TestcaseEditorInput extends INamedRepositoryElementEditorInput
{
	String getTestcaseName();

	void setTestcaseName(String name);
}
