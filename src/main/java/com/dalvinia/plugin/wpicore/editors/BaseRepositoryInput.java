/*
 * Editor input that keeps a repository's name in its property map and shows only the last path
 * element of that name as the tab label.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import java.io.File;

import org.eclipse.ui.IMemento;

public class BaseRepositoryInput
	extends
	BaseEditorInput
	implements
	IRepositoryElementEditorInput
{
	//
	// Constants
	//
	public static final String	REPO_NAME_PROP	= "repository_name";

	//
	// Construction
	//
	public BaseRepositoryInput(String name,String key)
    {
		// The identity string joins name and key, so name "shop.wpt" with key "run1" gives
		// "shop.wpt:run1"; a null key gives just "shop.wpt".
		super(key==null?name:name+":"+key);

	   _properties.setString(REPO_NAME_PROP,name);
    }

	public BaseRepositoryInput(IMemento memento)
    {
        super(memento);
    }

	public BaseRepositoryInput(PropertyMap props)
    {
		super(props);
    }

	/**
	 * The name that will appear in the editor tab.  By default, this is the name without any path.
	 */
	@Override
	public String getName()
	{
		String repo_name = _properties.getString(REPO_NAME_PROP);
		// When no repository name is stored, the label falls back to "unknown".
		if ( repo_name == null ) {
			return "unknown";
		} else {
			File f = new File(repo_name);
			// Keeps only the last path element, so "/data/tests/shop.wpt" is labelled "shop.wpt".
			return f.getName();
		}
	}

	@Override
	public String getRepositoryName()
    {
		return _properties.getString(REPO_NAME_PROP);
    }

	@Override
	public void setRepositoryName(String name)
    {
		_properties.setString(REPO_NAME_PROP,name);
    }

	@Override
	public String getFactoryId()
	{
		// Factory id that Eclipse stores with a persisted input so the workbench can recreate it
		// on restore.
		return "com.dalvinia.plugin.wpicore.editors.BaseRepositoryInputFactory";
	}
}
