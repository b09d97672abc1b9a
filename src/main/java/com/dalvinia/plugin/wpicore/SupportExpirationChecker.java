/*
 * Startup task that looks up the active support status. It posts an information dialog to the
 * active window only when current support ends within thirty days, naming the support type and the
 * end date.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.privilege.SupportStatus;

import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Run once after start: warns when the paid support of the licences in force ends within thirty
 * days.
 */
class SupportExpirationChecker implements Runnable
{
    public void run()
    {
        final SupportStatus<SupportForm> status = PrivilegeManager.getInstance().getActiveSupportStatus();
        final Date end = status.getExpiration();
        // Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. The long literals
        // matter, since this exceeds the int maximum of 2,147,483,647.
        long thirty_days = 30L * 24L * 60L * 60L * 1000L;
        // There is no warning when the end date is missing, when support is not current, or when
        // it ends more than thirty days from now. An end exactly thirty days away still warns.
        if (end == null || !status.isCurrent() || end.getTime() > System.currentTimeMillis() + thirty_days)
            return;
        // The dialog is posted to the UI thread, so this task itself may run on any thread.
        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                MessageDialog.openInformation(window.getShell(), TextFactory.getText("SupportExpirationChecker.title"),
                    TextFactory.getText("SupportExpirationChecker.message",
                        new Object[]{SupportForm.getDisplayName(status.getSupportType()), end}));
            }
        });
    }
}
