/*
 * Widget group for a failure-rate limit that is stored as a fraction but edited as tenths of a
 * percent in a spinner showing one decimal digit. setFailureRateGoal and getFailureRateGoal
 * convert between the two scales. The enable checkbox keeps the spinner enabled only while it is
 * ticked.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.dalvinia.datamodel.goals.FailureRateGoal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Edits a failure-rate goal: a checkbox turns the goal on, a spinner sets the highest failure
 * rate in percent (one decimal). Off gives a no-op goal.
 */
public class FailureRateGoalEditor
{
    public FailureRateGoalEditor(Composite parent, String title, String enable_text)
    {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(3, false));
        _control = group;
        _enabled = new Button(group, SWT.CHECK);
        _enabled.setText(enable_text);
        _rate = new Spinner(group, SWT.BORDER);
        // Tenths of a percent: 50 shows as 5.0 and means a rate of 0.05.
        _rate.setValues(DEFAULT_TENTHS, 0, 1000, 1, 1, 10);
        new Label(group, SWT.NONE).setText("%");
        _enabled.addListener(SWT.Selection, e -> _rate.setEnabled(_enabled.getSelection()));
        // Starts off, with the spinner disabled and at the default.
        setFailureRateGoal(null);
    }

    public Control getControl()
    {
        return _control;
    }

    /** Shows the goal; null or a no-op goal shows as off. */
    public void setFailureRateGoal(FailureRateGoal goal)
    {
        boolean on = goal != null && !goal.isNoOp();
        _enabled.setSelection(on);
        _rate.setEnabled(on);
        // A rate of 0.123 gives Math.round(123.0) = 123, shown as 12.3. When the goal is off, the
        // spinner keeps whatever value it had.
        if (on)
            _rate.setSelection((int) Math.round(goal.getMaxRate() * 1000));
    }

    public FailureRateGoal getFailureRateGoal()
    {
        if (!_enabled.getSelection())
            return FailureRateGoal.createNoOp();
        // Reverses the scale, so 123 tenths gives 0.123. A cleared box returns a no-op goal and
        // never null.
        return new FailureRateGoal(_rate.getSelection() / 1000.0);
    }

    private static final int DEFAULT_TENTHS = 50;
    private final Composite _control;
    private final Button _enabled;
    private final Spinner _rate;
}
