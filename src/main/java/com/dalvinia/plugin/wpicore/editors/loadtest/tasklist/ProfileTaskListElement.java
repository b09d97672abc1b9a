/*
 * Lets the task list treat its rows alike: it takes each row's widget, pushes the profile and
 * read-only flag to it, and gives it the composite to lay out again.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.tasklist;

import com.webperfcenter.trainer.model.LoadProfile;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One row of the load profile's preflight task list.
 */
public interface ProfileTaskListElement
{
    Control getControl();

    /** Shows the state for the given profile; readonly disables editing links. */
    void setProfile(LoadProfile profile, boolean readonly);

    /** The composite to lay out again when the row's text changes size. */
    void setRelayoutTarget(Composite comp);
}
