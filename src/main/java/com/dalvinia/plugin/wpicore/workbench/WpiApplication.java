/*
 * Application entry point: it creates the SWT display, runs the workbench on it until the
 * workbench closes, and turns the workbench's return code into the application exit code; stop
 * closes a running workbench from another thread.
 */
package com.dalvinia.plugin.wpicore.workbench;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The program's start: opens the workbench window with {@link WpiWorkbenchAdvisor}.
 */
public class WpiApplication implements IApplication
{
    public Object start(IApplicationContext context)
    {
        Display display = PlatformUI.createDisplay();
        try
        {
            // The call blocks until the workbench closes; RETURN_RESTART becomes EXIT_RESTART so
            // the program is started again, and any other code is a normal exit.
            int code = PlatformUI.createAndRunWorkbench(display, new WpiWorkbenchAdvisor());
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        }
        finally
        {
            display.dispose();
        }
    }

    public void stop()
    {
        if (!PlatformUI.isWorkbenchRunning())
            return;
        final IWorkbench workbench = PlatformUI.getWorkbench();
        // stop may come from a non-UI thread, so the close runs on the UI thread and is skipped if
        // the display is already gone.
        workbench.getDisplay().syncExec(() ->
        {
            if (!workbench.getDisplay().isDisposed())
                workbench.close();
        });
    }
}
