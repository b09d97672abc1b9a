/*
 * A wizard page whose link to the previous page can be switched off, which hides the way back.
 */
package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Base of the application's text-based wizard pages. Going back from the page can be turned off.
 */
public abstract class WpiWizardPage extends WizardPage
{
	protected WpiWizardPage(final String name)
	{
		super(name);
	}

	public void allowFlipToPreviousPage(final boolean allow)
	{
		_allow_previous = allow;
	}

	@Override
	public IWizardPage getPreviousPage()
	{
		// Returning null makes the wizard treat the page as the first page.
		return _allow_previous ? super.getPreviousPage() : null;
	}

	/**
	 * Going back is allowed by default.
	 */
	private boolean _allow_previous = true;
}
