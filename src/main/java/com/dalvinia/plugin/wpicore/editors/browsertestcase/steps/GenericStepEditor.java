/*
 * Fallback step editor that shows only the action-type chooser inside the descriptor's
 * translatable template, with no parameter editors. createEditor uses it for back, forward and any
 * action without a dedicated compact editor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

public class GenericStepEditor extends CompactStepEditor
{
	private final Editor<Step> _editor;
	private final StepDescriptor _action_descriptor;

	public GenericStepEditor(Composite parent, Repository repository, SteppedTestcase testcase, StepDescriptor action_descriptor)
	{
		super(repository, testcase);
		_action_descriptor = action_descriptor;
		TranslatableEditorFactory<Step> editor = new TranslatableEditorFactory<Step>(action_descriptor.getTranslatableTemplate(), super.createActionTypeEditor(action_descriptor), new ArrayList<EditorFactory<Step>>());
		_editor = editor.createControl(parent, super.getChangeListener());
		setEditor(_editor);
	}

	@Override
	public boolean canEdit(Step step)
	{
		// Compares the step's descriptor with the one given at construction, so a generic editor
		// built for BACK rejects a FORWARD step.
		return (_action_descriptor == null && step.getAction() == null) || _action_descriptor.equals(StepDescriptor.getDescriptor(step));
	}
}
