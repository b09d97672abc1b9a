/*
 * A base for editors of steps whose action acts on one element. It builds a translatable template
 * editor holding the step-type drop-down and a single locator sub-editor, then hands the resulting
 * control to the superclass.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;

/**
 * Editor of a step whose action only acts on an element: its type and its element locator.
 */
public abstract class CompactElementActionEditor extends CompactStepEditor
{
    protected CompactElementActionEditor(Composite parent, Repository repo, SteppedTestcase testcase, StepDescriptor descriptor)
    {
        // The superclass gets the repository and testcase first, because getLocatorEditorFactory
        // and getChangeListener are called later in this constructor.
        super(repo, testcase);
        // The sub-editor reads and writes only the LOCATOR part of the step.
        EditorFactory<Step> locator = new SubEditorFactory<Step, ElementLocator>(ElementAction.LOCATOR, getLocatorEditorFactory());
        setEditor(new TranslatableEditorFactory<Step>(descriptor.getTranslatableTemplate(), createActionTypeEditor(descriptor),
            Arrays.asList(locator)).createControl(parent, getChangeListener()));
    }
}
