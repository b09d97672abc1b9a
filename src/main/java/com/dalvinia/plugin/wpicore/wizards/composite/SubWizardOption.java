/*
 * One choice on a compound wizard's launch page. The option builds its own controls and reports
 * button changes to listeners. The wizard asks it for a page to step into and whether finishing is
 * allowed, and collects its finish tasks through flatten() or flattenWithDefaultSettings().
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * One choice on a wizard launch page: a sub-wizard or task the user may select to run as part of
 * a CompoundWizard.
 */
public interface SubWizardOption
{
	/** @return the option's group of controls, created under parent */
	Control createGroupControl(Composite parent);

	/** The listener is told of every selection change of the option's buttons. */
	void addSelectionListener(Listener listener);

	/**
	 * Enables or disables the option's controls.
	 */
	void setEnabled(boolean enabled);

	/** Puts the buttons back to the option's default run state. */
	void restoreDefaultSelection();

	/** @return the sub-wizard behind the option, or null when the option runs a plain task */
	SubWizard getWizard();

	/** @return the first page to show when the option is selected, or null for none */
	IWizardPage getPageToShow();

	/** @return false while the option is selected and its settings are incomplete */
	boolean canFinish();

	/** Adds the finish tasks of the option as the user configured it. */
	void flatten(ArrayList<PrioritizedFinishable> finishables);

	/** Adds the finish tasks of the option as configured by its default settings. */
	void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables);
}
