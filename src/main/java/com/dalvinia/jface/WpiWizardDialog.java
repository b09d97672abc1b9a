/*
 * A WizardDialog whose shell gets the 16-pixel logo as its icon when the shell is configured.
 */
package com.dalvinia.jface;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard dialog with the product icon.
 */
public class WpiWizardDialog extends WizardDialog
{
    public WpiWizardDialog(Shell parent, IWizard wizard)
    {
        super(parent, wizard);
    }

    @Override
    protected void configureShell(Shell shell)
    {
        // super runs first, so WizardDialog's own shell setup is kept and the icon is set on top
        // of it.
        super.configureShell(shell);
        shell.setImage(WPImageCache.getInstance().getImage(WPImageCache.LOGO_16));
    }
}
