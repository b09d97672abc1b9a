/*
 * Opens the authentication wizard by itself in a dialog on the selection's root test case, passing
 * no toolkit creator and no pro-requirement synchronizer.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;

import org.eclipse.jface.window.IShellProvider;

/**
 * Opens the user identity wizard on its own for the selected test case.
 */
public class OpenAuthenticationWizardAction
{
	/** Blocks until the wizard is closed. */
	public static void openWizard(IShellProvider shell_provider, TestcaseSelection selection)
	{
		// With the null creator, the wizard creates its own and disposes it.
		new WpiWizardDialog2(shell_provider.getShell(), new AuthenticationWizard(null, selection.getRepository(),
			selection.getRootTestcase(), null)).open();
	}
}
