/*
 * Edits steps that select a frame. All controls come from CompactElementActionEditor, which is
 * given the SELECT_FRAME descriptor, so this class only adds the type check.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that selects the frame (an element) the next steps act in.
 */
public class CompactSelectFrameEditor extends CompactElementActionEditor
{
    public CompactSelectFrameEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(parent, repo, testcase, StepDescriptor.SELECT_FRAME);
    }

    @Override
    public boolean canEdit(Step step)
    {
        // A null action fails instanceof, so such a step is refused.
        return step.getAction() instanceof SelectFrameAction;
    }
}
