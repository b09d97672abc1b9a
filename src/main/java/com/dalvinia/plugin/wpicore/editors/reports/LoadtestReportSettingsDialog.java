/*
 * Adds a user-level tab to the base analysis settings dialog. The user-level editor reports
 * whether its values can be saved, and this dialog, as its listener, shows that on the error
 * message and the OK button. The tab's values are saved through saveOtherSettings, after the base
 * dialog's two tabs.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * The analysis settings of a load test report, plus the user levels it analyses. OK is disabled
 * while the user levels match no sample.
 */
public class LoadtestReportSettingsDialog extends BaselineAnalysisSettingsDialog implements OkToSaveListener
{
    public LoadtestReportSettingsDialog(Shell shell, LoadtestResult result)
    {
        // Both the profile and its current analysis settings are taken from the result's load
        // profile.
        super(shell, result.getLoadProfile(), result.getLoadProfile().getAnalysisSettings());
        _result = result;
    }

    @Override
    protected void addTabs(TabFolder tabs)
    {
        _user_level_editor = new UserLevelSelectorEditor(tabs, _result);
        _user_level_editor.addOkToSaveListener(this);
        addTab(tabs, TextFactory.getText("UserLevelSelectorEditor.title"), _user_level_editor);
    }

    @Override
    public void saveStateChanged(boolean ok, String message)
    {
        setErrorMessage(message);
        Button button = getButton(IDialogConstants.OK_ID);
        // The button is null until the button bar exists; JFace builds the dialog area, and so
        // this tab, before the button bar.
        if (button != null)
            button.setEnabled(ok);
    }

    @Override
    protected void saveOtherSettings()
    {
        // Called by the base okPressed only once the error and analysis tabs have saved without
        // error.
        _user_level_editor.saveSettings();
    }

    private final LoadtestResult _result;
    private UserLevelSelectorEditor _user_level_editor;
}
