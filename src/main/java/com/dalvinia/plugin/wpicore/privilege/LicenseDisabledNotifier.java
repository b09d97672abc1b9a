/*
 * Listens for cancelled licences and answers each one with a warning dialog that names the
 * licence's serial and the given reason.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.privilege.LicenseDisabledListener;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Tells the user that an installed licence was cancelled, and why.
 */
public class LicenseDisabledNotifier implements LicenseDisabledListener
{
    public void licenseDisabled(final PrivilegeSet license, final String reason)
    {
        // The dialog is posted asynchronously to the active window, so this returns before the
        // user sees it; license and reason are final so that the task can read them later.
        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                MessageDialog.openWarning(window.getShell(), TextFactory.getText("LicenseDisabledNotifier.title"),
                    TextFactory.getText("LicenseDisabledNotifier.message", new Object[]{license.getSerial(), reason}));
            }
        });
    }
}
