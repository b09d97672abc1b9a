package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultInput;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;

import org.eclipse.ui.IMemento;

/**
 * The input for a Report editor.
 */
public class LoadTestReportEditorInput
	extends BaseTestResultInput
{
    /*-----------------------------------------------------------------------*/
	/**
	 * Constructor.
	 * 
	 * @param repo_name The name of the repository that contains the test the
	 * 		report references.
	 * @param testresults_name The ID of the test that the report references.
	 */
	public LoadTestReportEditorInput(String repo_name, String testresults_name, 
			ResourceMetadata metadata)
	{
		super(repo_name, testresults_name, metadata);
	}

	
    /**
     * Used when the workbench restores the editor from a saved memento.
     */
    public LoadTestReportEditorInput(IMemento memento)
    {
        super(memento);
    }
    
    
	public LoadTestReportEditorInput(PropertyMap props)
    {
        super(props);
    }

    

/*---------------------------------------------------------------*/
/* IElementFactory                                               */
/*---------------------------------------------------------------*/
	/**
	 * Get the id of the element factory that will be the ID of
	 * the LoadTestReportEditorInputFactory.
	 */
	@Override
	public String getFactoryId() 
	{
		// This string must match the ID of the element factory that rebuilds this input, or the
		// editor cannot be restored.
		return "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInputFactory";
	}
	
	
	/**
	 * Get the section name under which the general properties (the position,
	 * sizes and empty arrangement of widgets) are stored in the preferences.
	 * 
	 * @return The section name for properties under the Load Test Report Editor.
	 */
    @Override
    public String getSettingsGeneralKey()
    {
        // A separate key keeps this editor's widget layout apart from the Baseline Report
        // editor's.
        return "LoadTestReportEditor";
    }

    
	/*---------------------------------------------------------------*/
	@Override
	public String getToolTipText()
	{
		String retval = TextFactory.getText("Load_Test_Report:") + " " + getTestResultName();
		// The read-only note is added only while an editor is open for this input and reports that
		// it cannot be modified.
		if ((_editor != null) &&
				(((LoadTestReportEditor)_editor).isModifiable() == false))
		{
			retval += "\n" + TextFactory.getText("ReadOnly1");
		}
		return retval;
	}
}
