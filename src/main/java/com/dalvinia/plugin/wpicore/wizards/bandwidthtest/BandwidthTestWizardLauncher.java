/*
 * Workbench action delegate that opens the bandwidth test wizard in a WpiWizardDialog2. The
 * workbench hands over the window in init() and reports each selection change; run() builds the
 * wizard from the window's active page and the last repository-element selection.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Opens the bandwidth test wizard; a selected repository element makes its repository the default.
 */
public class BandwidthTestWizardLauncher implements IWorkbenchWindowActionDelegate
{
	@Override
	public void run(IAction action)
	{
		// _selection may be null here, and the wizard then opens with no default repository.
		new WpiWizardDialog2(_window.getShell(), new BandwidthTestWizard(_window.getActivePage(), _selection)).open();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Any other kind of selection is dropped rather than kept, so a stale repository is never
		// offered.
		_selection = (selection instanceof IRepositoryElementSelection) ? (IRepositoryElementSelection)selection : null;
	}

	@Override
	public void init(IWorkbenchWindow window)
	{
		_window = window;
	}

	@Override
	public void dispose()
	{
		_window = null;
	}

	private IWorkbenchWindow _window;
	private IRepositoryElementSelection _selection;
}
