/*
 * Refreshes a wizard's buttons on any event it gets. It can be registered as a selection listener
 * or as a plain SWT listener, and both paths run the same update.
 */
package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Updates the wizard's buttons (Next, Finish...) when a choice on a page changes; serves as a
 * selection listener or as a plain SWT listener.
 */
public class ButtonUpdateListener extends SelectionAdapter implements Listener
{
	public ButtonUpdateListener(IWizard wizard)
	{
		_wizard=wizard;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		updateButtons();
	}

	public void handleEvent(Event event)
	{
		updateButtons();
	}

	private void updateButtons()
	{
		// Skips the update while the wizard has no container or no current page, such as before
		// the dialog is open.
		if(_wizard.getContainer()!=null && _wizard.getContainer().getCurrentPage()!=null)
			_wizard.getContainer().updateButtons();
	}

	private final IWizard _wizard;
}
