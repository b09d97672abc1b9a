/*
 * Wizard page type whose options CompoundWizard.addPage() registers, tying the page's choices to
 * the compound wizard.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * A page offering sub-wizard options; CompoundWizard.addPage() registers its options.
 */
public interface WizardSelectionPage extends IWizardPage
{
	SubWizardOption[] getSubWizardOptions();
}
