/*
 * Entry point building the master configuration wizard's dialog for one test case selection.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;

/**
 * Creates the dialog of the master configuration wizard for one test case; the caller opens it.
 */
public class OpenConfigurationWizardAction
{
	public static Dialog createWizard(TestcaseSelection selection, IShellProvider shell_provider)
	{
		// The dialog is only created; the caller decides when to open it.
		return new WpiWizardDialog2(shell_provider.getShell(), new ConfigurationWizardStarter2(selection));
	}
}
