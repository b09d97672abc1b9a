/*
 * Builds the compact editor for extract steps. It creates two sub-editors, both bound to the
 * ExtractAction through StepSelectors: the data source the value is read from, using the shared
 * datasource editor, and a plain text field for the variable name. They go, source first, into a
 * TranslatableEditorFactory with the EXTRACT template and action type editor. The factory's
 * control is created under parent and installed with setEditor.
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
import com.dalvinia.realbrowsers.model.actions.ExtractAction;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that extracts a value from the page into a user variable.
 */
public class CompactExtractEditor extends CompactStepEditor
{
    public CompactExtractEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(repo, testcase);
        EditorFactory<Step> source = new SubEditorFactory<Step, DataSource<RealBrowser>>(
            StepSelectors.of(ExtractAction::getSource, ExtractAction::setSource), getDatasourceEditorFactory());
        EditorFactory<Step> variable = new SubEditorFactory<Step, String>(StepSelectors.of(ExtractAction::getVariable, ExtractAction::setVariable),
            PlainTextEditorFactory.createPlainTextEditor(TextFactory.getText("CompactExtractEditor.variable")));
        setEditor(new TranslatableEditorFactory<Step>(StepDescriptor.EXTRACT.getTranslatableTemplate(),
            createActionTypeEditor(StepDescriptor.EXTRACT), Arrays.asList(source, variable)).createControl(parent, getChangeListener()));
    }

    @Override
    public boolean canEdit(Step step)
    {
        // Any other action type is refused, and so is a null action, since instanceof never
        // matches null.
        return step.getAction() instanceof ExtractAction;
    }
}
