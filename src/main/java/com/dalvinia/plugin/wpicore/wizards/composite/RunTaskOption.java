/*
 * Wizard option that runs a single IRunnableWithProgress with no sub-wizard or pages. It never
 * blocks finishing; when selected, or by default run state, it adds its task to the finish list,
 * wrapped unless the task is already a PrioritizedFinishable.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Option that runs one task, without pages, when selected (or, with default settings, when its
 * default run state is set). A PrioritizedFinishable task keeps its own priority.
 */
public class RunTaskOption extends AbstractWizardOption
{
	public RunTaskOption(IRunnableWithProgress task, String groupname, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
	{
		super(groupname, requires_pro, key);
		Assert.isNotNull(task);
		_task = task;
	}

	public SubWizard getWizard()
	{
		// Null tells callers this option has no sub-wizard.
		return null;
	}

	public IWizardPage getPageToShow()
	{
		// No page, so the wizard never steps into this option.
		return null;
	}

	public boolean canFinish()
	{
		// A task has no settings to complete.
		return true;
	}

	public void flatten(ArrayList<PrioritizedFinishable> finishables)
	{
		// Unselected, the option adds nothing.
		if (isRunSelected())
			finishables.add(asFinishable());
	}

	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables)
	{
		// Follows the default run state only, ignoring the current buttons.
		if (getDefaultRunState())
			finishables.add(asFinishable());
	}

	private PrioritizedFinishable asFinishable()
	{
		// The task is added as it is, so its own priority is kept.
		if (_task instanceof PrioritizedFinishable)
			return (PrioritizedFinishable)_task;
		// A new wrapper on each call, forwarding to the task.
		return new PrioritizedFinishable()
		{
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				_task.run(monitor);
			}
		};
	}

	private final IRunnableWithProgress _task;
}
