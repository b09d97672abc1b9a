/*
 * Builds the compact editor for script steps whose script is plain text typed into the step. The
 * constructor binds a single multi-line text sub-editor to the action's script through a
 * StepSelectors selector. It places that sub-editor with the SCRIPTED template and action type
 * editor in a TranslatableEditorFactory, and installs the created control with setEditor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PlainTextEditorFactory;
import com.dalvinia.realbrowsers.model.actions.ScriptedAction;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that runs a script written in the step.
 */
public class CompactExecuteScriptEditor extends CompactStepEditor
{
    public CompactExecuteScriptEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(repo, testcase);
        // The selector casts the step's action to ScriptedAction, so this sub-editor fits only
        // steps that canEdit accepts.
        EditorFactory<Step> script = new SubEditorFactory<Step, String>(
            StepSelectors.of(ScriptedAction::getScript, ScriptedAction::setScript), PlainTextEditorFactory.createMultiLineTextEditor());
        setEditor(new TranslatableEditorFactory<Step>(StepDescriptor.SCRIPTED.getTranslatableTemplate(),
            createActionTypeEditor(StepDescriptor.SCRIPTED), Arrays.asList(script)).createControl(parent, getChangeListener()));
    }

    @Override
    public boolean canEdit(Step step)
    {
        // A null action fails instanceof, so a step with no action is refused.
        return step.getAction() instanceof ScriptedAction;
    }
}
