/*
 * Builds the compact editor for steps that type text into an element. It combines two sub-editors:
 * the text, an EnterTextAction data source edited with the shared datasource editor, and the
 * element locator, edited with the locator editor. Both go, text first, with the ENTER_TEXT
 * template and action type editor into a TranslatableEditorFactory whose control is installed with
 * setEditor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that types text into an element.
 */
public class CompactTypeTextEditor extends CompactStepEditor
{
    public CompactTypeTextEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(repo, testcase);
        EditorFactory<Step> text = new SubEditorFactory<Step, DataSource<RealBrowser>>(
            StepSelectors.of(EnterTextAction::getText, EnterTextAction::setText), getDatasourceEditorFactory());
        // The locator uses the ready-made ElementAction.LOCATOR selector rather than one built
        // with StepSelectors.
        EditorFactory<Step> locator = new SubEditorFactory<Step, ElementLocator>(ElementAction.LOCATOR, getLocatorEditorFactory());
        setEditor(new TranslatableEditorFactory<Step>(StepDescriptor.ENTER_TEXT.getTranslatableTemplate(),
            createActionTypeEditor(StepDescriptor.ENTER_TEXT), Arrays.asList(text, locator)).createControl(parent, getChangeListener()));
    }

    @Override
    public boolean canEdit(Step step)
    {
        // Steps with a null action fail instanceof and are refused.
        return step.getAction() instanceof EnterTextAction;
    }
}
