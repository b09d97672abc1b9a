/*
 * A click-step editor: the generic element-action editor fixed to the CLICK descriptor, which
 * accepts only steps whose action is a click.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that clicks an element.
 */
public class CompactClickEditor extends CompactElementActionEditor
{
    public CompactClickEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(parent, repo, testcase, StepDescriptor.CLICK);
    }

    @Override
    public boolean canEdit(Step step)
    {
        // Decided by the action's class, so a subclass of ClickElementAction is accepted too.
        return step.getAction() instanceof ClickElementAction;
    }
}
