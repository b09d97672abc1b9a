/*
 * Switches a stack layout between a single-step detail and a think-time mass editor, depending on
 * the selection. createControl must run before setSelection, which fills whichever page applies
 * and brings it to the top. The mass editor writes its changes into the modifiable collection last
 * set by setSelection, so edits go to the steps being shown.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.IModifiableCollection;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The detail above the step list: one selected step in a {@link RichStepDisplay}; several steps
 * (or the whole testcase) in a {@link ThinkTimeMassEditor} of their think times.
 */
public class MultiplexedStepDisplay
{
    public MultiplexedStepDisplay(StepDisplayContext context)
    {
        _context = context;
    }

    public Control createControl(Composite parent)
    {
        _control = new Composite(parent, SWT.NONE);
        _layout = new StackLayout();
        _control.setLayout(_layout);
        _single = new RichStepDisplay(_context);
        _single.createControl(_control);
        _many = new Composite(_control, SWT.NONE);
        _many.setLayout(new GridLayout(2, false));
        new Label(_many, SWT.NONE).setText(TextFactory.getText("MultiplexedStepDisplay.mass_edit_think_times"));
        // The lambda reads _steps when an edit is made, not when the editor is created, so each
        // later selection redirects where mass edits land.
        _mass_editor = new ThinkTimeMassEditor(_many, modification -> modification.modify(_steps));
        return _control;
    }

    public Control getControl()
    {
        return _control;
    }

    public void setSelection(BrowserTestcaseSelection selection)
    {
        List<BrowserStepFacade> steps = selection.getStepFacades();
        // Exactly one selected step shows its detail and its last replay error; the testcase row,
        // even together with a single step, goes to the mass editor.
        if (steps.size() == 1 && !selection.includesRootElement())
        {
            _single.setStep(steps.get(0));
            _single.setError(steps.get(0).getErrorForLastExecution());
            _layout.topControl = _single.getControl();
        }
        else
        {
            // Detaches the single-step display from its previous step while the mass editor is on
            // top.
            _single.setStep(null);
            // the testcase's own row stands for the whole testcase, as no selection does
            _steps = (selection.includesRootElement() ? selection.withSteps(Collections.<Step>emptyList()) : selection).asModifiableCollection();
            _mass_editor.setValue(_steps);
            _layout.topControl = _many;
        }
        // Lays out again with all descendants so the page just brought to the top is sized and
        // shown.
        _control.layout(true, true);
    }

    private final StepDisplayContext _context;
    private Composite _control;
    private StackLayout _layout;
    private RichStepDisplay _single;
    private Composite _many;
    private ThinkTimeMassEditor _mass_editor;
    private IModifiableCollection<Step> _steps;
}
