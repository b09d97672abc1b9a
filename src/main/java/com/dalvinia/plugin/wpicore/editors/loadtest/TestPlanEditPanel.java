package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The test plan part of the test plan dialog. The engine knows one kind of plan (the legacy
 * plan, whose users follow the profile's VU profile), so the panel shows the plan's description
 * and gives back a copy of the plan it was given.
 */
public class TestPlanEditPanel
{
    /** @param user hears of changes (the legacy plan has nothing to change) */
    public TestPlanEditPanel(Composite parent, EditPanelUser user)
    {
        _control = new Composite(parent, SWT.NONE);
        _control.setLayout(new GridLayout(1, false));
        _description = new Label(_control, SWT.WRAP);
        _description.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        setTestPlan(_plan);
    }

    public Control getControl()
    {
        return _control;
    }

    public void setTestPlan(ISteppedTestPlanFactory plan)
    {
        _plan = plan == null ? new LegacyTestPlan() : plan;
        _description.setText(_plan.toString());
        _control.layout();
    }

    /** @param duration_ms the length of the test, as set in the dialog */
    public ISteppedTestPlanFactory createTestPlan(long duration_ms)
    {
        return (ISteppedTestPlanFactory) _plan.clone();
    }

    private final Composite _control;
    private final Label _description;
    private ISteppedTestPlanFactory _plan = new LegacyTestPlan();
}
