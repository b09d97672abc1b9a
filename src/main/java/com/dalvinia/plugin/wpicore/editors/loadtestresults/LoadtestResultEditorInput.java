/*
 * Editor input for a load test result. It adds a new-test flag and a tooltip that notes when the
 * attached editor is read-only, plus the factory and settings keys used when the input is saved
 * and restored.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultInput;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;

import org.eclipse.ui.IMemento;

public class LoadtestResultEditorInput extends BaseTestResultInput
{
    /**
     * Only the first constructor sets this flag. Inputs rebuilt from a memento or a property map
     * keep false, so they open as stored results.
     */
    private boolean _new_test = false;

    public LoadtestResultEditorInput(String repo_name, String testresult_name, boolean new_test, ResourceMetadata metadata)
	{
		super(repo_name, testresult_name, metadata);

		_new_test = new_test;
	}

	public LoadtestResultEditorInput(IMemento memento)
	{
		super(memento);
	}
	
	public LoadtestResultEditorInput(PropertyMap props)
	{
		super(props);
	}
	
	@Override
	public String getFactoryId()
	{
		return "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInputFactory"; //$NON-NLS-1$
	}
	
	@Override
	public String getSettingsGeneralKey()
	{
		return "LoadtestResultEditor"; //$NON-NLS-1$
	}

	public boolean isNewTest()
	{
		return _new_test;
	}
	
	@Override
	public String getToolTipText()
	{
		String tip = TextFactory.getText("LoadtestResultEditorInput.title.tooltip") + " " + getTestResultName(); //$NON-NLS-1$ //$NON-NLS-2$
		// The read-only note is added only once an editor is attached and reports that it is not
		// modifiable.
		if (_editor != null && !((LoadtestResultEditor)_editor).isModifiable())
		{
			tip += "\n" + TextFactory.getText("ReadOnly1"); //$NON-NLS-1$
		}
		return tip;
	}
}
