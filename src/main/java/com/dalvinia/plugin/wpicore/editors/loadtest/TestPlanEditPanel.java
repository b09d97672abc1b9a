/*
 * Wraps a RampEditor in a one-column composite and passes plans in and out of it. createTestPlan
 * builds the plan with the licensed maximum of users as the fallback peak, then sets its total
 * duration to the value given.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.privilege.PrivilegeManager;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.RampTestPlan;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The test plan part of the test plan dialog: the users over time, edited in the ramp editor. The
 * plan it makes runs for the length of the test set in the dialog; without a peak of one's own,
 * the peak is the licensed maximum of users.
 */
public class TestPlanEditPanel
{
    /** @param user hears of each change of the plan */
    public TestPlanEditPanel(Composite parent, EditPanelUser user)
    {
        _control = new Composite(parent, SWT.NONE);
        _control.setLayout(new GridLayout(1, false));
        _editor = new RampEditor(_control, user);
        _editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    }

    public Control getControl()
    {
        return _control;
    }

    /** Shows the plan's values (a plan of an earlier version keeps the values last entered). */
    public void setTestPlan(ISteppedTestPlanFactory plan)
    {
        // importTestPlan loads values only from a RampTestPlan. Any other plan leaves the fields
        // as they were, and the returned value is ignored here.
        _editor.importTestPlan(plan);
    }

    /** @param duration_ms the length of the test, as set in the dialog */
    public ISteppedTestPlanFactory createTestPlan(long duration_ms)
    {
        // The cast holds because RampEditor.createTestPlan always returns a RampTestPlan.
        RampTestPlan plan = (RampTestPlan)_editor.createTestPlan(PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers());
        plan.setTotalDuration(duration_ms);
        return plan;
    }

    private final Composite _control;
    private final RampEditor _editor;
}
