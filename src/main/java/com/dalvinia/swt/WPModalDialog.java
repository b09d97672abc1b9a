/*
 * Base for JFace dialogs that adds application modality and resizing to the default shell style
 * and titles the shell from the subclass's getTitle.
 */
package com.dalvinia.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable application-modal dialog whose window title comes from getTitle.
 */
public abstract class WPModalDialog extends Dialog
{
    protected WPModalDialog(Shell parent)
    {
        super(parent);
        setShellStyle(getShellStyle() | SWT.APPLICATION_MODAL | SWT.RESIZE);
    }

    /** @return the window title */
    public abstract String getTitle();

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(getTitle());
    }
}
