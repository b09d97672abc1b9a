/*
 * Builds the compact editor for steps that verify a condition. The condition is bound to
 * VerifyAction through a StepSelectors selector and edited by the condition editor factory. Unlike
 * the other factory getters here, that factory is given the repository and testcase. The single
 * sub-editor joins the VERIFY template and action type editor in a TranslatableEditorFactory, and
 * the created control is installed with setEditor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that verifies a condition on the page.
 */
public class CompactVerifyEditor extends CompactStepEditor
{
    public CompactVerifyEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(repo, testcase);
        EditorFactory<Step> condition = new SubEditorFactory<Step, Condition>(
            StepSelectors.of(VerifyAction::getCondition, VerifyAction::setCondition), getConditionEditorFactory(repo, testcase));
        setEditor(new TranslatableEditorFactory<Step>(StepDescriptor.VERIFY.getTranslatableTemplate(),
            createActionTypeEditor(StepDescriptor.VERIFY), Arrays.asList(condition)).createControl(parent, getChangeListener()));
    }

    @Override
    public boolean canEdit(Step step)
    {
        // A null action fails instanceof, so such a step is refused.
        return step.getAction() instanceof VerifyAction;
    }
}
