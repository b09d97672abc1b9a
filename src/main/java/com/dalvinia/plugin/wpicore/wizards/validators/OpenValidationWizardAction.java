/*
 * Opens the validation wizard by itself, outside a compound wizard.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;

import org.eclipse.swt.widgets.Shell;

/**
 * Opens the validation wizard on its own for one test case.
 */
public class OpenValidationWizardAction
{
	/** Blocks until the wizard is closed. */
	public static void run(Shell shell, HTTPTestCase testcase)
	{
		// The one-argument constructor gives the page no form toolkit.
		new WpiWizardDialog2(shell, new ValidationWizard(testcase)).open();
	}
}
