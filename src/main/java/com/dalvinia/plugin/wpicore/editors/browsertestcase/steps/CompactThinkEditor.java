/*
 * Builds the compact editor for think steps, whose only setting is a Duration. The constructor
 * binds ThinkAction's duration to the shared duration editor with a StepSelectors selector. It
 * places that sub-editor with the THINK template and action type editor in a
 * TranslatableEditorFactory, and installs the created control with setEditor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.util.Duration;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that waits (thinks) for a time.
 */
public class CompactThinkEditor extends CompactStepEditor
{
    public CompactThinkEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(repo, testcase);
        // Each edit sets the duration on the result of step.copy(), as StepSelectors.set does, and
        // not on the shown step.
        EditorFactory<Step> duration = new SubEditorFactory<Step, Duration>(
            StepSelectors.of(ThinkAction::getDuration, ThinkAction::setDuration), getDurationEditorFactory());
        setEditor(new TranslatableEditorFactory<Step>(StepDescriptor.THINK.getTranslatableTemplate(),
            createActionTypeEditor(StepDescriptor.THINK), Arrays.asList(duration)).createControl(parent, getChangeListener()));
    }

    @Override
    public boolean canEdit(Step step)
    {
        // A null action fails instanceof, so such a step is refused.
        return step.getAction() instanceof ThinkAction;
    }
}
