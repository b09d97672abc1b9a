/*
 * Makes one FormToolkit, shared by all the pages of a wizard, on first use. It frees the toolkit
 * on dispose and makes a new one on the next request.
 */
package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Makes one form toolkit, on first use, for all the pages of a wizard; the wizard disposes it.
 */
public class FormToolkitCreator
{
	public FormToolkitCreator(IWizard wizard)
	{
		_wizard=wizard;
	}

	public FormToolkit getToolkit()
	{
		// Made on the first call only; later calls return the same toolkit.
		if(_toolkit==null)
		{
			// Uses the wizard shell's display when one exists, otherwise Display.getCurrent(),
			// which needs the UI thread.
			Display display=_wizard.getContainer()!=null && _wizard.getContainer().getShell()!=null
					? _wizard.getContainer().getShell().getDisplay() : Display.getCurrent();
			_toolkit=new FormToolkit(display);
		}
		return _toolkit;
	}

	public void dispose()
	{
		if(_toolkit!=null)
			_toolkit.dispose();
		// Reset, so a getToolkit call after dispose makes a new toolkit.
		_toolkit=null;
	}

	/** Called by a wizard being disposed; the toolkit goes whichever wizard supplied the creator. */
	public void dispose(IWizard wizard)
	{
		// The wizard argument is ignored.
		dispose();
	}

	private final IWizard _wizard;
	private FormToolkit _toolkit;
}
