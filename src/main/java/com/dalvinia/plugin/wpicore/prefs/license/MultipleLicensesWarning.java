/*
 * Counts the valid load-testing licences and, when there are two or more, opens a warning on the
 * active window's shell that gives the count.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Warns, on the display thread, when more than one load-testing licence is installed: only one
 * of them is used at a time.
 */
public class MultipleLicensesWarning
{
    public static void warnIfNecessary()
    {
        int count = PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses();
        // With zero or one licence nothing is shown; the count itself is passed into the message
        // text.
        if (count > 1)
        {
            MessageDialog.openWarning(ActiveWindowShellProvider.INSTANCE.getShell(),
                TextFactory.getText("MultipleLicensesWarning.title"),
                TextFactory.getText("MultipleLicensesWarning.message", new Object[]{count}));
        }
    }
}
