/*
 * Startup task that asks for the temporary licence expiring next. When there is one, it posts a
 * warning dialog to the active window giving the licence's serial and expiration.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Run once after start when a temporary licence ends soon: tells the user when it expires.
 */
class TemporaryLicenseChecker implements Runnable
{
    public void run()
    {
        final PrivilegeSet license = PrivilegeManager.getInstance().getNextExpiringTemporaryLicense();
        // With no temporary licence expiring, no dialog appears.
        if (license == null)
            return;
        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                // The serial and the expiration fill the message's placeholders in that order.
                MessageDialog.openWarning(window.getShell(), TextFactory.getText("TemporaryLicenseChecker.title"),
                    TextFactory.getText("TemporaryLicenseChecker.message", new Object[]{license.getSerial(), license.getExpiration()}));
            }
        });
    }
}
