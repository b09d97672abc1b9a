/*
 * Listens for demo conflicts and answers each one with a warning dialog that shows the conflict's
 * description.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.privilege.DemoConflictListener;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Tells the user that another installation is using the same demo.
 */
public class DemoConflictUiHandler implements DemoConflictListener
{
    public void demoConflictDetected(final String description)
    {
        // Posted asynchronously to the active workbench window, so the listener returns at once
        // and the dialog opens later with that window's shell as its parent.
        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                MessageDialog.openWarning(window.getShell(), TextFactory.getText("DemoConflictUiHandler.title"),
                    TextFactory.getText("DemoConflictUiHandler.message", new Object[]{description}));
            }
        });
    }
}
