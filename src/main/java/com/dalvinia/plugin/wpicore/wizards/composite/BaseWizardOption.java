/*
 * Wizard option backed by a SubWizard. Whether the option is selected decides the page to show,
 * whether it blocks finishing and which finish tasks it adds. A GuidedAndAutomaticOption that is
 * not selected still adds the sub-wizard's default-settings tasks, so both of its choices do
 * something.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Option that runs a sub-wizard. Selected, the sub-wizard's pages are shown and its choices are
 * applied; not selected, nothing is applied, but for a guided-or-automatic option, whose other
 * choice applies the sub-wizard's default settings without showing its pages.
 */
public class BaseWizardOption extends AbstractWizardOption
{
	public BaseWizardOption(SubWizard wizard, String groupname, ProRequirementSynchronizer2 requires_pro, ProRequirementSynchronizer2.Key key)
	{
		super(groupname, requires_pro, key);
		// A missing sub-wizard fails here rather than on first use.
		Assert.isNotNull(wizard);
		_wizard = wizard;
	}

	public SubWizard getWizard()
	{
		return _wizard;
	}

	public IWizardPage getPageToShow()
	{
		// The compound wizard moves into the sub-wizard's starting page only while the option is
		// selected.
		return isRunSelected() ? _wizard.getStartingPage() : null;
	}

	public boolean canFinish()
	{
		// An unselected option never blocks finishing.
		return !isRunSelected() || _wizard.isComplete();
	}

	public void flatten(ArrayList<PrioritizedFinishable> finishables)
	{
		// Selected: the tasks as configured in the sub-wizard's pages. Not selected:
		// default-settings tasks for the guided-or-automatic kind only, nothing otherwise.
		if (isRunSelected())
			_wizard.flatten(finishables);
		else if (this instanceof GuidedAndAutomaticOption)
			_wizard.flattenWithDefaultSettings(finishables);
	}

	/** The sub-wizard's default settings when the option runs by default (a guided-or-automatic one always does). */
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables)
	{
		// Other options add tasks only if their default run state is on.
		if (getDefaultRunState() || this instanceof GuidedAndAutomaticOption)
			_wizard.flattenWithDefaultSettings(finishables);
	}

	private final SubWizard _wizard;
}
