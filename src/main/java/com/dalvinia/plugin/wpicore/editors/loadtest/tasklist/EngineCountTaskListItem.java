/*
 * Shows one task-list row with a status icon, a count of configured versus recommended load
 * engines, and an Edit link. The row stays blank until setProfile supplies a profile. After that,
 * updateLabel redraws it when the profile is set, when the edit dialog is accepted, when the
 * recommendation reports an engine selection change, or when the engine configuration manager
 * fires an activation event. Accepting the dialog writes its configuration back into the shared
 * profile and re-lays out the editor panel. It can then also start an engine preparation job.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.tasklist;

import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentSimulator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadProfileEditPanel;
import com.dalvinia.plugin.wpicore.playback.LoadTestPreparations;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJob;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJobMonitor;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineConfigurationEditDialog;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineCountRecommendation;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionListener;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncRefreshProxy;
import com.dalvinia.util.ListenerManager;

import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class EngineCountTaskListItem implements ProfileTaskListElement {
    private final Label _check_icon;
    private final Label _engine_count;
    private final Link _edit_link;
    private final Composite _control;
    /**
     * Set by setProfile and null until then; updateLabel does nothing while it is null, and the
     * Edit link's listener reads it directly.
     */
    LoadProfile _profile;
    /**
     * Passed on to the edit dialog so it can open without allowing changes.
     */
    boolean _read_only;

    public EngineCountTaskListItem(Composite comp, final LoadProfileEditPanel panel, final EngineCountRecommendation rec) {
        _recommendation = rec;

        _control = new Composite(comp, SWT.NONE);
        _control.setLayout(new RowLayout(SWT.HORIZONTAL));

        _check_icon = new Label(_control, SWT.NONE);
        _engine_count = new Label(_control, SWT.NONE);

        _edit_link = new Link(_control, SWT.NONE);
        _edit_link.setText("<a>" + TextFactory.getText("Edit...") + "</a>");

        _edit_link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                // Launch an edit dialog
                Shell shell = ((Control)evt.widget).getShell();
                // The dialog gets the current profile and recommendation; the profile itself is
                // only changed after the return code below is checked.
                EngineConfigurationEditDialog dialog = new EngineConfigurationEditDialog(shell,
                        _profile, rec);
                dialog.setBlockOnOpen(true);
                dialog.setReadOnly(_read_only);
                int rc = dialog.open();
                boolean run_prepare = false;
                // Only these two codes fall through to apply the configuration; any other code,
                // such as a cancel, returns with the profile untouched.
                switch (rc) {
                    case Window.OK:
                        break;
                    case 1025: // accepted and asked to prepare the engines
                        run_prepare = true;
                        break;
                    default:
                        return;
                }

                // If we get here, the user accepted the dialog, so that means we need to update the profile assignment
                // from the dialog.
                _profile.setEngineAssignmentConfiguration(dialog.getConfiguration());

                // Update our label
                updateLabel();

                // Re-layout the main editor to account for UI changes
                panel.revalidate();

                // The new configuration is already stored at this point, so refusing the cloud
                // launch approval skips only the preparation, not the edit.
                if (run_prepare) {
                    LoadTestPreparations prep = new LoadTestPreparations(_profile, new SameShellProvider(shell));
                    if (!prep.approveCloudEngineLaunch()) {
                        return;
                    }
                    PrepareLoadEnginesJob job = new PrepareLoadEnginesJob(_profile);
                    // The monitor is attached before schedule so it is in place when the job
                    // begins running.
                    PrepareLoadEnginesJobMonitor.monitor(new SameShellProvider(shell), job);
                    job.schedule();
                }
            }
        });

        // One listener instance serves both registrations below, so either source of change ends
        // in the same updateLabel call.
        UpdateListener update_listener = new UpdateListener();

        // Refreshes the row when the recommendation reports an engine selection change, with the
        // registration tied to _control.
        SwtUtils.registerListenerUntilDisposed(_control, _recommendation, update_listener);

        // Also refreshes on engine activation events from the configuration manager, delivered
        // through the asynchronous refresh proxy; the cast is there because the registration takes
        // a ListenerManager.
        AsyncRefreshProxy.registerAsyncListenerUntilDisposed(_control, update_listener,
                (ListenerManager) EngineConfigurationManager.INSTANCE, EngineActivationListener.class);

        // Until setRelayoutTarget names a larger container, updateLabel lays out only this row.
        _re_layout_target = _control;
    }

    @Override
    public void setProfile(LoadProfile profile, boolean readonly) {
        _profile = profile;
        _read_only = readonly;
        updateLabel();
    }

    /**
     * Rebuilds the icon and text from a fresh simulator run over the profile's current assignment
     * configuration, so it reflects the latest dialog edits.
     */
    void updateLabel() {
        if (_profile == null) {
            return;
        }

        EngineAssignmentConfiguration config = _profile.getEngineAssignmentConfiguration();
        EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(_profile);
        simulator.configure(config);

        int engines_configured = simulator.getTotalEngines();
        int engines_recommended = _recommendation.getRecommendedLoadEngines();

        String image;
        // An incomplete configuration is checked first and wins whatever the counts are;
        // otherwise, for example, 4 configured against 3 recommended gives pass.gif, while 2
        // against 3 gives goalfail.gif.
        if (simulator.isFurtherConfigurationRequired()) {
            image = "fail.gif";
        } else if (engines_configured >= engines_recommended) {
            image = "pass.gif";
        } else {
            image = "goalfail.gif";
        }

        _check_icon.setImage(WPImageCache.getInstance().getImage(image));
        // The message gets the configured count first and the recommended count second.
        _engine_count.setText(TextFactory.getText("EngineCountChecklistItem.message",
                new Object[] { Integer.valueOf(engines_configured), Integer.valueOf(engines_recommended) }));

        // Asks the target to lay out only the two labels whose size may have changed with the new
        // text or image.
        if (_re_layout_target != null) {
            _re_layout_target.layout(new Control[] { _check_icon, _engine_count });
        }
    }

    @Override
    public Control getControl() {
        return _control;
    }

    @Override
    public void setRelayoutTarget(Composite comp) {
        _re_layout_target = comp;
    }

    /**
     * Both callbacks just rerun updateLabel; which one fires depends on the registration the event
     * came through.
     */
    private class UpdateListener implements EngineSelectionListener, RefreshManager.Refreshable {
        @Override
        public void engineSelectionChanged() {
            updateLabel();
        }

        @Override
        public void refreshNow() {
            updateLabel();
        }
    }

    /**
     * The null is assigned before the constructor body runs, and the constructor's last line then
     * points it at _control.
     */
    private Composite _re_layout_target = null;
    final EngineCountRecommendation _recommendation;
}
