package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestcaseInput;
import com.dalvinia.util.PropertyMap;

import java.util.Objects;

import org.eclipse.ui.IMemento;

/** 
 * Editor input for the Test Case Report editor used when diplaying a report
 * for a Test Case or Test Case Replay.
 */
public class TestcaseReportEditorInput extends BaseTestcaseInput
{
    /**
     * An absent or null value means the report covers the test case rather than one replay.
     */
    public final static String REPLAY_NAME_PROP = "replay_name";

    public TestcaseReportEditorInput(String repo_name, String testcase_name, String replay_name)
    {
        super(repo_name, testcase_name);
        // replay_name may be null for a plain test case report.
        setReplayName(replay_name);
    }

    public TestcaseReportEditorInput(IMemento memento)
    {
        super(memento);
    }

    public TestcaseReportEditorInput(PropertyMap props)
    {
        super(props);
    }

    public String getFactoryId() { return "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInputFactory"; }

    public String getSettingsGeneralKey()
    {
        return "TestcaseReportEditor";
    }

    public String getReplayName()
    {
        // testcaseAvailable treats a null result as a request for a test case report.
        return _properties.getString(REPLAY_NAME_PROP);        
    }

    public void setReplayName(String replay_name)
    {
        _properties.setString(REPLAY_NAME_PROP, replay_name);
    }

    public String getToolTipText() {
        String tip = TextFactory.getText("Testcase_Report") + ": " + getTestcaseName();
        // The read-only note appears only once an editor is attached and it is not modifiable.
        if ( (_editor!= null) && !((TestcaseReportEditor)_editor).isModifiable())
        {
            tip += "\n" + TextFactory.getText("ReadOnly1");
        }
        return tip;
    }

    /**
     * Two reports are the same when they name the same repository, testcase and replay (no replay
     * for the testcase's own report), so an open report is found again from a new input.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null || other.getClass() != getClass())
            return false;
        TestcaseReportEditorInput that = (TestcaseReportEditorInput) other;
        return getRepositoryName().equals(that.getRepositoryName()) && getTestcaseName().equals(that.getTestcaseName())
            && Objects.equals(getReplayName(), that.getReplayName());
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode() ^ getRepositoryName().hashCode() ^ getTestcaseName().hashCode() ^ Objects.hashCode(getReplayName());
    }

}
