package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.report.baseline2.BaselineReport2;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

public class BaselineReportEditorPanel
	extends ReportEditorPanel
{
    private LoadProfile   _load_profile;
    private PropertyMap   _state_storage;
    protected BaselineReport2 _report;
    
    
    /*---------------------------------------------------------------*/
    /**
     * Constructor for the report editor panel.
     * 
     * @param parent The parent component for this panel.
     */
    public BaselineReportEditorPanel(Composite parent)
    {
        super(parent);
    }
    

    /*---------------------------------------------------------------*/
    /**
     * Restore the report's state from the given state storage and
     * populate the controls with information about the test result.
     * 
     * @param load_profile The loadProfile we're to create a report about.
     * @param state_storage The persistent storage we'll fetch state data from.
     */
    public void setLoadProfile(LoadProfile load_profile, PropertyMap state_storage)
    {
        // Both fields are set before updateReport because generateReport reads the profile and the
        // stored state.
        _load_profile  = load_profile;
        _state_storage = state_storage;
        updateReport();
    }
    
    
    /*---------------------------------------------------------------*/
    /**
     * Save the state of the report into the given state storage.
     * 
     * @param state_storage The persistent storage we're to dump state data
     * 		into.
     */
    public void saveState(PropertyMap state_storage)
    {
        // Nothing is saved until a report has been generated.
        if (_report == null)
            return;
        
        _report.saveState(state_storage);
        // The selected section is saved under the report's own key, so the same section can be
        // opened next time.
        state_storage.setString(_report.getReportKey() + ".#.selected_section", getCurrentSection().getId());
    }

    
/*---------------------------------------------------------------*/
/* ReportEditorPanel implementations                             */
/*---------------------------------------------------------------*/
    /**
     * Generate the desired report and return it to the caller.
     * 
     * @return A CompoundReport containing the desired report data.
     */
    @Override
    protected CompoundReport generateReport()
    {
        // A new report is built every time, and its saved state is restored at once so the user's
        // earlier choices apply to it.
        _report = new BaselineReport2(_load_profile);
        _report.restoreState(_state_storage);
        return _report;
    }

    
    
    /*---------------------------------------------------------------*/
    /**
     * Allow the user to edit the analysis settings.
     * 
     * @return TRUE if the user changed the analysis settings.
     */
    @Override
    protected boolean editSettings()
    {
        BaselineAnalysisSettingsDialog dialog = new BaselineAnalysisSettingsDialog(this.getShell(), 
        		_load_profile, _load_profile.getAnalysisSettings());
        dialog.open();
        // The settings are written back only when the dialog reports a change, and the return
        // value tells the caller whether that happened.
        if (dialog.isChanged())
        {
           _load_profile.setAnalysisSettings(dialog.getSettings());
            return true;
        }
        else
            return false;
    }
    

    /**
     * Get the key for the section that this report should start in by default.
     */
    @Override
    protected String getStartingReportSection()
    {
        // This reads the key that saveState writes only when the report key is "baseline2".
        // _state_storage is null until setLoadProfile has run.
        return _state_storage.getString("baseline2.#.selected_section");
    }
}
