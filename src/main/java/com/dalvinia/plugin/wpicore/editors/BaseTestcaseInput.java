/*
 * Repository input that stores the testcase name under TESTCASE_NAME_PROP in the inherited
 * property map and shows it as its name. BaseEditor.resourceRenamed changes it through
 * setTestcaseName.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * Input naming one testcase of a repository.
 */
public class BaseTestcaseInput extends BaseRepositoryInput
{
	public static final String TESTCASE_NAME_PROP = "testcase_name";

	public BaseTestcaseInput(String repo_name, String testcase_name)
	{
		super(repo_name, testcase_name);
		// Written under its own key, which getTestcaseName reads.
		_properties.setString(TESTCASE_NAME_PROP, testcase_name);
	}

	public BaseTestcaseInput(IMemento memento)
	{
		super(memento);
	}

	public BaseTestcaseInput(PropertyMap props)
	{
		super(props);
	}

	@Override
	public String getName()
	{
		return getTestcaseName();
	}

	public String getTestcaseName()
	{
		return _properties.getString(TESTCASE_NAME_PROP);
	}

	public void setTestcaseName(String name)
	{
		// Changes only the map; the editor's title follows once the editor calls updateInput.
		_properties.setString(TESTCASE_NAME_PROP, name);
	}

}
