package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * The input for a Report editor.
 */
public class BaselineReportEditorInput
	extends BaseLoadtestInput
{
    /*-----------------------------------------------------------------------*/
    /**
     * Constructor.
     * 
     * @param repo_name The name of the repository that contains the test the
     * 		report references.
     * @param loadtest_name The ID of the test that the report references.
     */
    public BaselineReportEditorInput(String repo_name, String loadtest_name)
    {
        super(repo_name, loadtest_name);
    }

    
    /**
     * Used when the workbench restores the editor from a saved memento.
     */
    public BaselineReportEditorInput(IMemento memento)
    {
        super(memento);
    }
    
    
    public BaselineReportEditorInput(PropertyMap props)
    {
        super(props);
    }

    

/*---------------------------------------------------------------*/
/* IElementFactory                                               */
/*---------------------------------------------------------------*/
    /**
     * Get the id of the element factory that will be the ID of
     * the BaselineReportEditorInputFactory.
     */
    @Override
    public String getFactoryId()
    {
        // This string must match the ID of the element factory that rebuilds this input, or the
        // editor cannot be restored.
        return "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInputFactory";
    }

    
    
    /**
     * Get the section name under which the general properties (the position,
     * sizes and empty arrangement of widgets) are stored in the preferences.
     * 
     * @return The section name for properties under the Baseline Report Editor.
     */
    @Override
    public String getSettingsGeneralKey()
    {
        // A separate key keeps this editor's widget layout apart from other editor types.
        return "BaselineReportEditor";
    }

    
	/*---------------------------------------------------------------*/
	@Override
	public String getToolTipText()
	{
		String retval = TextFactory.getText("BaslineReportEditorInput.title.tooltip") + " " + getLoadtestName();
		
        // The read-only note is added only while an editor is open for this input and reports that
        // it cannot be modified.
        if ((_editor != null) &&
				(((BaselineReportEditor)_editor).isModifiable() == false))
		{
			retval += "\n" + TextFactory.getText("ReadOnly1");
		}
		return retval;
	}
}
