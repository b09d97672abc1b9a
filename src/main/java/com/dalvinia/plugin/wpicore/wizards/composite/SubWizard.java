/*
 * Base for wizards that run either on their own or embedded in a CompoundWizard. Once
 * setParentWizard has been called, canFinish, performFinish and page navigation hand over to the
 * parent, which can gather this wizard's work through flatten. On its own, the wizard flattens its
 * tasks, sorts them by priority and runs each in the container with progress, recording completion
 * so that a repeated finish does nothing.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class SubWizard 
extends WpiWizard 
{
	protected CompoundWizard _parent_wizard;

	@Override
	public boolean needsProgressMonitor()
	{
		// Needs a monitor if either this wizard or its parent does, because a parent's finish can
		// run this wizard's tasks.
		return super.needsProgressMonitor() ||
		(
			(_parent_wizard != null) ? _parent_wizard.needsProgressMonitor() : false
		)
		;
	}

	/**
	 * Reads the inherited canFinish directly, because the override below sends the question to the
	 * parent when there is one.
	 */
	public boolean isComplete()
	{
		return super.canFinish();
	}
	
	public final void setParentWizard(CompoundWizard wizard)
	{
		_parent_wizard = wizard;
	}
	
	@Override
	public final boolean canFinish()
	{
		return ( _parent_wizard != null) ? _parent_wizard.canFinish() : isComplete();
	}
	
	
	/**
	 * Adds this wizard's finish tasks to the list as currently configured; performFinish sorts
	 * them afterwards, so the order of insertion does not matter.
	 */
	public abstract void flatten(ArrayList<PrioritizedFinishable> tasks);
	/** Collects the finish tasks of this wizard as configured by its default settings.
	 * @param tasks the list the tasks are added to
	 */
	public abstract void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> tasks);
	
	@Override
	public final boolean performFinish()
	{
		if ( _parent_wizard != null)
		{
			return _parent_wizard.performFinish();
		}

		if ( _finished ) return true;
		
		ArrayList<PrioritizedFinishable> tasks = new ArrayList<PrioritizedFinishable>();
		this.flatten(tasks);
		Collections.sort(tasks);

		for(PrioritizedFinishable task : tasks)
		{
			String errormessage = null;
			// A failed preflight stops the run and returns false with _finished unchanged, even
			// though earlier tasks have already run.
			if (!task.preflight()) return false;
			try 
			{
				// Forked and cancelable; a cancel comes back as InterruptedException. post() runs
				// only if the task completed without an exception.
				this.getContainer().run(true, true, task);
				task.post();
			}
			catch (InvocationTargetException ite) {
				Debug.log.out("BaseWizardOption - unable to run automatic configuration", ite);
				errormessage = ExceptionUtils.getMessageForUser(ite);
			}
			catch (InterruptedException ie) {
				errormessage = TextFactory.getText("Operation_Canceled");
			}
			
			// A null message clears any error left by an earlier task, so after the loop the
			// dialog shows only the last task's outcome. A failed task does not stop the ones
			// after it.
			if ( getContainer() instanceof TitleAreaDialog )
			{
				((TitleAreaDialog)getContainer()).setErrorMessage(errormessage);
			}
		}
		_finished = true;
		return true;
		
	}
	
	
	@Override
	public final IWizardPage getNextPage(IWizardPage currentpage)
	{
		// This wizard's own pages come first; the parent is asked only after the last of them.
		IWizardPage nextpage = this.findNextPage(currentpage);
		if ( nextpage == null && _parent_wizard != null)
		{
			nextpage = _parent_wizard.getNextPage(currentpage);
		}
		return nextpage;
	}
	
	protected  IWizardPage findNextPage(IWizardPage currentpage)
	{
		return super.getNextPage(currentpage);
	}

	private boolean _finished = false;

}
