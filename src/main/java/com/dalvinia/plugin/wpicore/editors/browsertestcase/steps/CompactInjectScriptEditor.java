/*
 * Builds the compact editor for EXECUTE_SCRIPT steps, whose script is an ExecuteScriptAction data
 * source edited with the shared datasource editor. This differs from CompactExecuteScriptEditor,
 * which edits a ScriptedAction's script as plain multi-line text. The one sub-editor is combined
 * with the EXECUTE_SCRIPT template and action type editor, and the created control is installed
 * with setEditor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that injects a script (read from a datasource) into the page.
 */
public class CompactInjectScriptEditor extends CompactStepEditor
{
    public CompactInjectScriptEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(repo, testcase);
        EditorFactory<Step> script = new SubEditorFactory<Step, DataSource<RealBrowser>>(
            StepSelectors.of(ExecuteScriptAction::getScript, ExecuteScriptAction::setScript), getDatasourceEditorFactory());
        setEditor(new TranslatableEditorFactory<Step>(StepDescriptor.EXECUTE_SCRIPT.getTranslatableTemplate(),
            createActionTypeEditor(StepDescriptor.EXECUTE_SCRIPT), Arrays.asList(script)).createControl(parent, getChangeListener()));
    }

    @Override
    public boolean canEdit(Step step)
    {
        // Accepts ExecuteScriptAction and its subtypes; a null action fails instanceof, so such a
        // step is refused.
        return step.getAction() instanceof ExecuteScriptAction;
    }
}
