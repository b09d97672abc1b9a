/*
 * Groups the engine-count row and the server-monitoring row into one vertical preflight checklist
 * that acts as a single ProfileTaskListElement for both. Profile and relayout-target calls fan out
 * to each child, engines first, then servers. The children are built before any profile exists, so
 * the engine row stays blank until setProfile is called.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.tasklist;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadProfileEditPanel;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineCountRecommendation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class LoadProfilePreflightTasklist implements ProfileTaskListElement {
    public LoadProfilePreflightTasklist(Composite parent, LoadProfileEditPanel panel,
                                        EngineCountRecommendation rec) {
        // A Group frames the checklist, and its vertical RowLayout stacks the children in creation
        // order, engine row on top.
        _control = new Group(parent, SWT.NONE);

        RowLayout layout = new RowLayout(SWT.VERTICAL);
        _control.setLayout(layout);

        // Create all of the sub-items while deferring the initialization of the load profile.
        // We'll fill that information in when it should be displayed
        _engines_item = new EngineCountTaskListItem(_control, panel, rec);

        _servers_item = new ServerMonitoringTaskListItem(_control);
    }

    @Override
    public Control getControl() {
        return _control;
    }

    @Override
    public void setProfile(LoadProfile profile, boolean readonly) {
        // The server row ignores the profile, so in effect only the engine row changes here.
        for (ProfileTaskListElement pcle : getSubItems()) {
            pcle.setProfile(profile, readonly);
        }
    }

    @Override
    public void setRelayoutTarget(Composite comp) {
        for (ProfileTaskListElement ptle : getSubItems()) {
            ptle.setRelayoutTarget(comp);
        }
    }

    /*
     * Helpers
     */
    private ProfileTaskListElement[] getSubItems() {
        // A new two-element array is built on each call; both fan-out methods go through this
        // helper, so a new row only has to be added here and in the constructor.
        return new ProfileTaskListElement[] { _engines_item, _servers_item };
    }

    /*
     * Data
     */
    private final Composite _control;
    private final EngineCountTaskListItem _engines_item;
    private final ServerMonitoringTaskListItem _servers_item;
}
