/*
 * A wizard dialog that passes its shell and wizard unchanged to WpiWizardDialog.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.dalvinia.jface.WpiWizardDialog;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog of the application's wizards; wizards register their page-changing listeners on it.
 */
public class WpiWizardDialog2 extends WpiWizardDialog
{
	public WpiWizardDialog2(final Shell parent, final IWizard wizard)
	{
		super(parent, wizard);
	}
}
