/*
 * Shows the engines of an IManualEngineSelectionModel as a checkbox table and reports the number
 * of enabled engines as its selection count. User checks go through
 * ManualEngineCheckStateListener, and model changes made outside the table refresh the rows and
 * notify the count dispatcher. setSelectionCount enables or disables engines to reach a requested
 * total, and configuration is passed on to the model.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ManualEngineSelectionTable extends EngineSelectionViewer {

    public ManualEngineSelectionTable(Composite parent, IManualEngineSelectionModel model) {
        _model = model;
        _viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
        _viewer.setLabelProvider(new EngineAssignmentElementNameLabelProvider());
        _viewer.setContentProvider(new ManualEngineModelContentProvider());
        _viewer.setCheckStateProvider(new AbstractEngineAssignmentCheckStateProvider());
        _viewer.addCheckStateListener(new ManualEngineCheckStateListener(_model, getEngineCountDispatcher()));
        _viewer.setUseHashlookup(true);
        _viewer.setInput(model);
        
        // Refreshes the rows and reports a possibly changed count after model changes made outside
        // the table.
        model.addListener(new ModelChangedListener() {
            @Override
            public void modelBackgroundChanged(IManualEngineSelectionModel model) {
                _viewer.refresh();
                getEngineCountDispatcher().engineSelectionChanged();
            }
        });
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#countSelectedEngines()
     */
    @Override
    public int countSelectedEngines() {
        return _model.getEnabledEngines().size();
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#setSelectionCount(int)
     */
    @Override
    public int setSelectionCount(int count) {
        List<SingleEngineAssignmentSelection> selected_engines = _model.getEnabledEngines();
        // A positive delta means engines must be enabled and a negative one means some must be
        // disabled. Zero returns early without notifying anyone.
        int delta = count - selected_engines.size();
        if (delta == 0)
            return 0;
        
        int start_delta = delta;
        
        // Enables unchecked engines in getAllEngines order until delta reaches zero. For example,
        // with 3 of 5 enabled, a count of 7 enables the other 2 and leaves delta at 2.
        if (delta >= 0) {
            for (SingleEngineAssignmentSelection engine: _model.getAllEngines()) {
                if (engine.getEnabled())
                    continue;
                
                engine.setEnabled(true);
                _viewer.setChecked(engine, true);
                delta--;
                if (delta == 0)
                    break;
            }
        } else {
            // Unchecks the enabled engines past index count. For example, with 3 enabled, a count
            // of 1 unchecks the last 2 and brings delta to exactly 0.
            List<SingleEngineAssignmentSelection> to_disable = selected_engines.subList(count, selected_engines.size());
            
            for (AbstractEngineAssignmentSelection engine: to_disable) {
                engine.setEnabled(false);
                _viewer.setChecked(engine, false);
                delta++;
            }
        }
        
        // Listeners are notified only when at least one engine changed.
        if (start_delta != delta)
            fireEngineSelectionsChanged();
        
        // The remaining delta is the shortfall the caller must handle; only the enabling branch
        // can leave it nonzero.
        return delta;
    }

    @Override
    public Control getControl() {
        return _viewer.getControl();
    }

    @Override
    public void configure(EngineAssignmentConfigurationBuilder builder) {
        _model.configure(builder);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#setReadOnly(boolean)
     */
    @Override
    public void setReadOnly(boolean readonly) {
        // Disabling the whole table blocks its checkboxes as well.
        _viewer.getTable().setEnabled(!readonly);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#showGetMoreEnginesHint()
     */
    @Override
    public boolean showGetMoreEnginesHint() {
        // This table has no more-engines hint, so it reports false.
        return false;
    }
    
    final CheckboxTableViewer _viewer;
    private final IManualEngineSelectionModel _model;
}
