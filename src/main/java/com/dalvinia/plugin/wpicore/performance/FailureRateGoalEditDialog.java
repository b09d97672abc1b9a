/*
 * Lets the user choose, for one page or transaction, between the testcase's default goal (null),
 * no goal, or a failure-rate limit of its own. A checkbox for the default enables or disables the
 * embedded FailureRateGoalEditor, which holds the goal's own settings. On OK the chosen goal
 * replaces _goal, and getGoal returns it. On cancel _goal keeps the value passed in, so callers
 * check isCanceled before using getGoal.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits the failure-rate goal of one page or transaction: the testcase's default goal (null),
 * no goal, or a maximum failure rate of its own.
 */
public class FailureRateGoalEditDialog extends Dialog
{
    /** @param name the page or transaction, shown in the title */
    public FailureRateGoalEditDialog(Shell shell, FailureRateGoal goal, String name)
    {
        super(shell);
        _goal = goal;
        _name = name;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        getShell().setText(TextFactory.getText("Failure_Rate_Goal") + " - " + _name);
        Composite area = (Composite) super.createDialogArea(parent);
        _use_default = new Button(area, SWT.CHECK);
        _use_default.setText(TextFactory.getText("PerformanceGoalSelector.use_default_goal"));
        _use_default.setSelection(_goal == null);
        _editor = new FailureRateGoalEditor(area, TextFactory.getText("Failure_Rate_Goal"),
                TextFactory.getText("LoadProfilePropertiesDialog.goal_enable"));
        // The editor shows null as off, so a dialog opened on the default goal has the enable box
        // cleared and the spinner at its default rate.
        _editor.setFailureRateGoal(_goal);
        // Starts disabled while the default is in use, to match the checkbox; the listener below
        // keeps them in step afterwards.
        _editor.getControl().setEnabled(_goal != null);
        _use_default.addListener(SWT.Selection, e -> _editor.getControl().setEnabled(!_use_default.getSelection()));
        return area;
    }

    @Override
    protected void okPressed()
    {
        // With the default box ticked, the editor is ignored. Otherwise a cleared enable box
        // yields a no-op goal rather than null, which keeps "no goal" apart from "default".
        _goal = _use_default.getSelection() ? null : _editor.getFailureRateGoal();
        super.okPressed();
    }

    public boolean isCanceled()
    {
        // Closing the window and pressing Cancel both count as canceled.
        return getReturnCode() != Window.OK;
    }

    /** The chosen goal; null for the testcase's default. */
    public FailureRateGoal getGoal()
    {
        return _goal;
    }

    private FailureRateGoal _goal;
    private final String _name;
    private Button _use_default;
    private FailureRateGoalEditor _editor;
}
