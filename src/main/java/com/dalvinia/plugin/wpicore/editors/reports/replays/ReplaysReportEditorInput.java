/*
 * Editor input for the multiple-replays report. The base class keeps the repository name, and the
 * test case and replay names are kept as string arrays in the property map. An input can be built
 * from names or restored from a memento or a property map; in the last two cases the names are
 * read back from the stored properties and not set here.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/** 
 * EditorInput for multiple Replays report editor used when diplaying a report for
 * multiple Test Case Replays.
 */
public class ReplaysReportEditorInput extends BaseRepositoryInput
{
    public final static String REPLAY_NAMES_PROP = "replay_names";
    public final static String TESTCASE_NAMES_PROP = "testcase_names";
    
    /**
     * Both arrays are read back by index as pairs, so the test case names and the replay names
     * must be given in matching order.
     */
    public ReplaysReportEditorInput(String repo_name, String[] testcase_names, String[] replay_names)
    {
        super(repo_name, "multiplereplays");
        setTestcaseNames(testcase_names);
        setReplayNames(replay_names);
    }

    public ReplaysReportEditorInput(IMemento memento)
    {
        super(memento);
    }

    public ReplaysReportEditorInput(PropertyMap props)
    {
        super(props);
    }

    public String getFactoryId() { return "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditorInputFactory"; }

    public String getSettingsGeneralKey()
    {
        return "ReplaysReportEditor";
    }

    public String[] getReplayNames()
    {
        return _properties.getStringArray(REPLAY_NAMES_PROP);
    }

    public void setReplayNames(String[] replay_names)
    {
        _properties.setStringArray(REPLAY_NAMES_PROP, replay_names);
    }

    public String[] getTestcaseNames()
    {
        return _properties.getStringArray(TESTCASE_NAMES_PROP);
    }

    public void setTestcaseNames(String[] testcase_names)
    {
    	_properties.setStringArray(TESTCASE_NAMES_PROP, testcase_names);
    }

    public String getToolTipText() {
        String tip = TextFactory.getText("ReplaysReportEditorInput.title.tooltip") + " " + getRepositoryName();
        // The read-only line is added only when an editor is attached and says it cannot be
        // modified. _editor is cast to ReplaysReportEditor here.
        if ( (_editor!= null) && !((ReplaysReportEditor)_editor).isModifiable())
        {
            tip += "\n" + TextFactory.getText("ReadOnly1");
        }
        return tip;
    }

}
