/*
 * Builds the compact editor for steps that open a URL. The URL is a data source rather than plain
 * text, so it is edited with the shared datasource editor through a selector on GotoUrlAction's
 * url. That single sub-editor joins the GOTO_URL template and action type editor in a
 * TranslatableEditorFactory, and the created control becomes this editor's control.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * Editor of a step that opens a URL.
 */
public class CompactGotoUrlEditor extends CompactStepEditor
{
    public CompactGotoUrlEditor(Composite parent, Repository repo, SteppedTestcase testcase)
    {
        super(repo, testcase);
        EditorFactory<Step> url = new SubEditorFactory<Step, DataSource<RealBrowser>>(
            StepSelectors.of(GotoUrlAction::getUrl, GotoUrlAction::setUrl), getDatasourceEditorFactory());
        setEditor(new TranslatableEditorFactory<Step>(StepDescriptor.GOTO_URL.getTranslatableTemplate(),
            createActionTypeEditor(StepDescriptor.GOTO_URL), Arrays.asList(url)).createControl(parent, getChangeListener()));
    }

    @Override
    public boolean canEdit(Step step)
    {
        // The url selector casts the step's action to GotoUrlAction, so it fits only steps
        // accepted here.
        return step.getAction() instanceof GotoUrlAction;
    }
}
