/*
 * Title-area dialog that edits the analysis settings of a report on tabs and hands back a new
 * settings object. createDialogArea builds an analysis tab and an error tab, both seeded from the
 * settings given, and then calls addTabs so that subclasses can add more. okPressed fills a fresh
 * LoadtestAnalysisSettings from the error editor, the analysis editor and saveOtherSettings, in
 * that order. getSettings stays null until OK succeeds, and that is what isChanged tests.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Edits the analysis settings of a report: which duration and failure analyses it shows, and how
 * errors are listed. After OK, {@link #isChanged()} is true and {@link #getSettings()} holds the
 * new settings; the settings given are left alone.
 */
public class BaselineAnalysisSettingsDialog extends TitleAreaDialog
{
    public BaselineAnalysisSettingsDialog(Shell shell, LoadProfile profile, LoadtestAnalysisSettings settings)
    {
        super(shell);
        _profile = profile;
        _original = settings;
        // Resizable, so the tab folder can be given more room.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        getShell().setText(TextFactory.getText("ReportEditorPanel.button.settings"));
        setTitle(_profile.getName());
        setMessage(TextFactory.getText("AnalysisSettingsDialog.message"));

        TabFolder tabs = new TabFolder(area, SWT.NONE);
        tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        _analysis_editor = new LoadtestAnalysisSelectionEditor(tabs, _original);
        addTab(tabs, TextFactory.getText("Analysis"), _analysis_editor);
        _error_editor = new ErrorSettingsEditor(tabs, _original);
        addTab(tabs, _error_editor.getEditorName(), _error_editor);
        // Runs last, so any added tabs come after the two built here.
        addTabs(tabs);
        return area;
    }

    /** Hook for more tabs. */
    protected void addTabs(TabFolder tabs)
    {
    }

    protected static void addTab(TabFolder tabs, String name, Control control)
    {
        TabItem item = new TabItem(tabs, SWT.NONE);
        item.setText(name);
        item.setControl(control);
    }

    @Override
    protected void okPressed()
    {
        // A new object on each press of OK, so a failed attempt leaves neither _settings nor the
        // settings given half written.
        LoadtestAnalysisSettings settings = new LoadtestAnalysisSettings();
        try
        {
            // Error settings go first: a limit that won't parse throws before any other tab is
            // saved.
            _error_editor.saveSettings(settings);
        }
        catch (NumberFormatException e)
        {
            setErrorMessage(TextFactory.getText("AnalysisSettingsDialog.error_limit_missing"));
            // Returning without super.okPressed keeps the dialog open with the message shown.
            return;
        }
        _analysis_editor.saveSettings(settings);
        saveOtherSettings();
        // Set only after every editor has saved, right before the dialog closes.
        _settings = settings;
        super.okPressed();
    }

    /** Hook to save what the added tabs edit. */
    protected void saveOtherSettings()
    {
    }

    public boolean isChanged()
    {
        // False after Cancel and before OK, even if the tabs were edited.
        return _settings != null;
    }

    public LoadtestAnalysisSettings getSettings()
    {
        return _settings;
    }

    private final LoadProfile _profile;
    private final LoadtestAnalysisSettings _original;
    private LoadtestAnalysisSelectionEditor _analysis_editor;
    private ErrorSettingsEditor _error_editor;
    private LoadtestAnalysisSettings _settings;
}
