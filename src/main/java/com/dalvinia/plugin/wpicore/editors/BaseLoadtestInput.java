/*
 * Repository input that stores the load test name under LOADTEST_NAME_PROP in the inherited
 * property map and shows it as its name. Equality and hashing go by class, load test name and
 * repository name.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * Input naming one load test (load profile) of a repository.
 */
public class BaseLoadtestInput extends BaseRepositoryInput
{
	public static final String LOADTEST_NAME_PROP = "loadtest_name";

	public BaseLoadtestInput(String repo_name, String loadtest_name)
	{
		super(repo_name, loadtest_name);
		// The name is also written under its own key, which getLoadtestName reads.
		_properties.setString(LOADTEST_NAME_PROP, loadtest_name);
	}

	public BaseLoadtestInput(IMemento memento)
	{
		super(memento);
	}

	public BaseLoadtestInput(PropertyMap props)
	{
		super(props);
	}

	@Override
	public String getName()
	{
		return getLoadtestName();
	}

	public String getLoadtestName()
	{
		return _properties.getString(LOADTEST_NAME_PROP);
	}

	public void setLoadtestName(String name)
	{
		_properties.setString(LOADTEST_NAME_PROP, name);
	}

	@Override
	public boolean equals(Object other)
	{
		// Exact class match, so an instance of a subclass never equals a BaseLoadtestInput.
		if (other == null || other.getClass() != getClass())
			return false;
		BaseLoadtestInput that = (BaseLoadtestInput) other;
		// Two inputs for the same load test in the same repository are equal, so the workbench
		// reuses one open editor for them.
		return getLoadtestName().equals(that.getLoadtestName()) && getRepositoryName().equals(that.getRepositoryName());
	}

	@Override
	public int hashCode()
	{
		// XOR of the same three values that equals compares keeps hashCode consistent with equals.
		return getClass().hashCode() ^ getLoadtestName().hashCode() ^ getRepositoryName().hashCode();
	}
}
