/*
 * Editor input for one test result inside a repository. It adds the result name and an optional
 * creation timestamp to the repository input, and uses them for the tab label, equality and
 * hashing. It also sets its own factory id and settings key.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.peltanor.plugin.wpicore.navigator2.NavigatorLabelProvider;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;

import java.util.Date;

import org.eclipse.ui.IMemento;

public class BaseTestResultInput
	extends
	BaseRepositoryInput
{
	//
	// Constants
	//
	public static final String	TESTRESULT_NAME_PROP	= "testresult_name";
	public static final String	TESTRESULT_TIMESTAMP_PROP	= "testresult_timestamp";
	//
	// Construction
	//
	public BaseTestResultInput(String repo_name,String result_name,ResourceMetadata metadata)
    {
		super(repo_name,result_name);
		// The result name goes into the identity string through super as well as into its own
		// property.
		_properties.setString(TESTRESULT_NAME_PROP,result_name);

		// The timestamp is stored only when metadata is given; without it getCreationTimestamp
		// returns -1.
		if ( metadata != null )
			_properties.setLong(TESTRESULT_TIMESTAMP_PROP, metadata.getCreationTimestamp());
    }

	public BaseTestResultInput(IMemento memento)
    {
        super(memento);
    }

	public BaseTestResultInput(PropertyMap props)
    {
		super(props);
    }

	/**
	 * NOTE: The result name uses the date/time from the metadata.
	 */
	@Override
	public String getName()
	{
		String name = getTestResultName();
		// With a positive timestamp, the label is the base name from NameManager.parseName, a
		// space, and the creation time in the navigator date format; otherwise it is the raw
		// result name.
		if ( getCreationTimestamp() > 0 ) {
			name = NameManager.parseName(name).getBaseName();
			name = name + " " + NavigatorLabelProvider.getNavigatorDateFormat().format(new Date(getCreationTimestamp()));
		}
		return name;
	}
	
	protected long getCreationTimestamp()
    {
		return _properties.getLong(TESTRESULT_TIMESTAMP_PROP, -1);
    }
	
	public String getTestResultName()
    {
		return _properties.getString(TESTRESULT_NAME_PROP);
    }

	public void setTestResultName(String result_name)
    {
		_properties.setString(TESTRESULT_NAME_PROP,result_name);
    }

	@Override
	public String getFactoryId()
	{
		return "com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory";
	}

	/**
	 * Always true.
	 */
	public static boolean rememberSettings() {
		return true;
	}
	
	@Override
	public String getSettingsGeneralKey() {
		return "BaseTestResultEditor";
	}
	
	@Override
	public boolean equals(Object other)
	{
		if ( other == null )
			return false;

		// Requires the exact same class, so an input of a subclass never equals one of this class.
		if ( other.getClass() != getClass() )
			return false;

		// Equality rests only on the result and repository names; the timestamp and other
		// properties are ignored.
		if ( !((BaseTestResultInput)other).getTestResultName().equals(getTestResultName()) )
			return false;

		if ( !((BaseTestResultInput)other).getRepositoryName().equals(getRepositoryName()) )
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// XORs the class hash with both name hashes, the same three values equals compares, so
		// equal inputs hash alike.
		return getClass().hashCode() ^ getTestResultName().hashCode() ^ getRepositoryName().hashCode();
	}
}
