/*
 * A sub wizard that collects the options of its selection pages and chains their sub wizards'
 * pages after its own. addPage registers the options of each WizardSelectionPage; each option's
 * sub wizard gets this wizard as its parent, has its pages added, and passes its progress-monitor
 * and button needs up. findNextPage moves from this wizard's own pages into the current sub
 * wizard's pages, then on to the pages of later options. Completion and flattening are delegated
 * to the options.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class CompoundWizard extends SubWizard 
{
	@Override
	public void flatten(ArrayList<PrioritizedFinishable> finishables)
	{
		// Starts at index _finished_wizards, so options before that index add nothing.
		ListIterator<SubWizardOption> li = _launch_options.listIterator(_finished_wizards);
		
		while(li.hasNext())
			li.next().flatten(finishables);
	}
	
	@Override
	public boolean isComplete() 
	{		
		// Incomplete when this wizard's own pages are, or when any option cannot finish.
		if (!super.isComplete())
			return false;
			
		for (SubWizardOption opt : _launch_options)
		{
			if (!opt.canFinish())
				return false;
		}
		
		return true;
	}
	
	@Override
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables) 
	{
		for (SubWizardOption opt : _launch_options) 
			opt.flattenWithDefaultSettings(finishables);
	}
	
	@Override
	public void addPage(IWizardPage page)
	{
		super.addPage(page);
		
		if (page instanceof WizardSelectionPage)
		{
			WizardSelectionPage selpage = (WizardSelectionPage)page;
			SubWizardOption[] options = selpage.getSubWizardOptions();
			
			for (SubWizardOption opt : options)
				addLaunchOption(opt);
		}
	}
	
	/**
	 * Every option gets a listener that refreshes the wizard buttons when its selection changes.
	 */
	protected void addLaunchOption(SubWizardOption opt)
	{
		Assert.isNotNull(opt);
		
		_launch_options.add(opt);
		
		opt.addSelectionListener(new ButtonUpdateListener(this));

		SubWizard wizard = opt.getWizard();

		if (wizard == null)
			return;
		
		if (wizard.needsProgressMonitor())
			setNeedsProgressMonitor(true);
		
		wizard.setParentWizard(this);
		// The sub wizard's pages are built when its option is registered, before any navigation.
		wizard.addPages();
		
		if (wizard.needsPreviousAndNextButtons())
			setForcePreviousAndNextButtons(true);
	}
	
	@Override
	protected IWizardPage findNextPage(IWizardPage currentpage)
	{
		IWizardPage nextpage = super.findNextPage(currentpage);
		
		// This wizard's own pages come first, and a null current page is answered directly.
		if (nextpage != null || currentpage == null)
			return nextpage;
		
		IWizard wizard = currentpage.getWizard();
		// The iterator stops just after the option whose wizard owns the current page, directly or
		// through nesting.
		ListIterator<SubWizardOption> li = findWizard(wizard);
		
		if (li == null)
			return null;
		
		// previousIndex is that owning option, whose sub wizard may have a further page.
		if (li.hasPrevious())
		{
			SubWizard subwiz = _launch_options.get(li.previousIndex()).getWizard();
			
			if (subwiz != null)
				nextpage = subwiz.findNextPage(currentpage);
		}
		
		// Otherwise later options are asked in order; the result is null when none has a page to
		// show.
		while (nextpage == null && li.hasNext()) 
		{
			nextpage = li.next().getPageToShow();
		}
		
		return nextpage;
	}

	/**
	 * Recurses through the Options to find the wizard, returning the iterator position at the found object.
	 */
	protected ListIterator<SubWizardOption> findWizard(IWizard wizard)
	{
		// When this wizard owns the page, the iterator is returned at the start so every option is
		// a candidate; for a nested compound wizard the outer option's position is returned.
		ListIterator<SubWizardOption> li = _launch_options.listIterator();
		
		if (wizard == this)
			return li;
		
		while (li.hasNext()) 
		{
			SubWizardOption opt = li.next();
			SubWizard wiz = opt.getWizard();
			
			if (wiz == null)
				continue;
			
			if (wiz == wizard)
				return li;
			
			if (wiz instanceof CompoundWizard && ((CompoundWizard)wiz).findWizard(wizard) != null)
				return li;
		}
		
		return null;
	}
	
	
	private final List<SubWizardOption> _launch_options = new ArrayList<SubWizardOption>();

	private int _finished_wizards = 0;
}
