/*
 * Compact editor for mouse-movement steps. It hands the MOVE_MOUSE descriptor to the shared
 * element-action editor and accepts both move-mouse and hover actions.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.HoverAction;
import com.dalvinia.realbrowsers.model.actions.MoveMouseAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.widgets.Composite;

public class CompactMoveMouseEditor extends CompactElementActionEditor
{
	public CompactMoveMouseEditor(Composite parent, Repository repo, SteppedTestcase testcase)
	{
		super(parent, repo, testcase, StepDescriptor.MOVE_MOUSE);
	}

	@Override
	public boolean canEdit(Step step)
	{
		if (step.getAction() instanceof MoveMouseAction)
			return true;
		// Hover steps are accepted as well, because CompactStepEditor.createEditor also builds
		// this editor for HoverAction.
		if (step.getAction() instanceof HoverAction)
			return true;
		return false;
	}
}
