/*
 * Wraps a ManualEngineSelectionTable in a composite and adds a row of two controls beneath it: a
 * link that opens a dialog for adding engines, and a check box tied to the model's
 * disable-unknown-engines flag. Counting, validation and configuration calls go straight to the
 * inner table, and setReadOnly switches all three controls together. The first check-state change
 * in the table while the flag is off turns the flag on, ticks the check box, and then removes that
 * listener.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.engines.add.AddEngineDialog2;
import com.dalvinia.plugin.wpicore.view.engines.add.RemoteEngineSelection;
import com.dalvinia.swt.ControlAttentionIndicator;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

public class SavedEngineViewerWithOptions extends EngineSelectionViewer
{

    public SavedEngineViewerWithOptions(Composite parent,
                                        final ManualEngineSelectionModel2 model)
    {
        _control = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(_control);
        _sub_viewer = new ManualEngineSelectionTable(_control, model);
        {
            Control top = _sub_viewer.getControl();
            // The table grabs space in both directions, so it takes all spare room in the
            // single-column grid and the row of controls below keeps its natural height.
            top.setLayoutData(new GridData(SWT.FILL,
                                           SWT.FILL,
                                           true,
                                           true));
        }

        // Registers the base class's engine-count dispatcher on the table, so assignment changes
        // made inside the table reach listeners of this wrapper.
        _sub_viewer.addAssignmentListener(getEngineCountDispatcher());

        {
            /** bottom_ctrls **/
            Composite bottom_ctrls = new Composite(_control, SWT.NONE);
            {
                RowLayout bottom_layout = new RowLayout(SWT.HORIZONTAL);
                // The 10 pixel gap separates the link from the check box in the horizontal row.
                bottom_layout.spacing = 10;

                bottom_ctrls.setLayout(bottom_layout);
                // Grabs horizontally but not vertically, so the row never competes with the table
                // for height.
                bottom_ctrls.setLayoutData(new GridData(SWT.FILL,
                                                        SWT.FILL,
                                                        true,
                                                        false));
            }

            {
                _add_engine = new Link(bottom_ctrls, SWT.NONE);
                _add_engine
                    .setText("<a>" + TextFactory.getText("SavedEngineViewerWithAddOption.add") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
                // Attached to the link so that showGetMoreEnginesHint can draw attention to it
                // later.
                _get_more_hint = new ControlAttentionIndicator(_add_engine);
                _add_engine.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        AddEngineDialog2 dialog = new AddEngineDialog2(((Control)e.widget).getShell(),
                                                                       RemoteEngineSelection.factory());
                        // With blocking on, open() returns only after the dialog closes, so
                        // getResults can be read right after. Cancel or close returns without
                        // touching the model.
                        dialog.setBlockOnOpen(true);
                        if (dialog.open() != Window.OK)
                            return;
                        EngineConfiguration added[] = dialog.getResults();
                        // A null result array is skipped rather than passed to the model.
                        if (added != null)
                            model.addEngines(added, true);

                    }
                });
            }

            {
                _use_only_saved = new Button(bottom_ctrls, SWT.CHECK);
                _use_only_saved
                    .setText(TextFactory.getText("SavedEngineViewerWithAddOption.use_only_selected"));

                // Starts the box from the model's current flag so the box and the model agree
                // before any click.
                _use_only_saved.setSelection(model.getDisableUnknownEngines());
                _use_only_saved.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        boolean selected = ((Button)e.widget).getSelection();
                        model.setDisableUnknownEngines(selected);
                        // The flag changes which engines count, so selection listeners are
                        // notified after the model is updated.
                        fireEngineSelectionsChanged();
                    }
                });
            }
        }
        _sub_viewer._viewer.addCheckStateListener(new ICheckStateListener()
        {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event)
            {
                // When the flag is already on, this returns without unregistering, so the listener
                // stays until a check change happens while the flag is off.
                if (model.getDisableUnknownEngines())
                    return;
                model.setDisableUnknownEngines(true);
                _use_only_saved.setSelection(true);
                // only one time 
                event.getCheckable().removeCheckStateListener(this);
            }
        });
    }

    @Override
    public int setSelectionCount(int count)
    {
        return _sub_viewer.setSelectionCount(count);
    }

    @Override
    public int countSelectedEngines()
    {

        return _sub_viewer.countSelectedEngines();
    }

    @Override
    public ValidationResult validate()
    {
        return _sub_viewer.validate();
    }

    @Override
    public Control getControl()
    {
        return _control;
    }

    @Override
    public void configure(EngineAssignmentConfigurationBuilder builder)
    {
        _sub_viewer.configure(builder);
    }

    @Override
    public void setReadOnly(boolean readonly)
    {
        // Read-only mode disables both bottom controls here and passes the same flag on to the
        // table.
        _add_engine.setEnabled(!readonly);
        _use_only_saved.setEnabled(!readonly);
        _sub_viewer.setReadOnly(readonly);
    }

    /**
     * Package-visible, unlike the other fields.
     */
    final Button _use_only_saved;
    final Link _add_engine;
    private final ControlAttentionIndicator _get_more_hint;
    private final ManualEngineSelectionTable _sub_viewer;
    private final Composite _control;

    @Override
    public boolean showGetMoreEnginesHint()
    {
        // Schedules the indicator on the add link and forwards the request to the table; the
        // result is always true.
        _get_more_hint.scheduleNow();
        _sub_viewer.showGetMoreEnginesHint();
        return true;
    };
}
