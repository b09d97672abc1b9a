/*
 * Shows the errors view, by its fixed view id, in the active page of the active workbench window
 * when execute runs. The replay is kept only to name it in the log message if the view cannot be
 * opened. Nothing is shown when there is no active window or page.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Brings the errors view to the front of the active page after a replay.
 */
class ErrorViewUpdate implements AsyncUpdateTarget
{
    ErrorViewUpdate(HTTPTestCaseReplay replay)
    {
        _replay = replay;
    }

    public void execute()
    {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Either lookup may give null; the chain stops at the first null and the update returns
        // without effect.
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        if (page == null)
            return;
        try
        {
            page.showView(ERROR_VIEW_ID);
        }
        catch (PartInitException e)
        {
            // A failure to open the view is logged and swallowed, so it never propagates out of
            // execute.
            Debug.log.out("ErrorViewUpdate - unable to show errors for " + _replay, e);
        }
    }

    /** The id of the errors view (ErrorView.ID). */
    private static final String ERROR_VIEW_ID = "com.dalvinia.plugin.wpicore.errors.ErrorView";
    private final HTTPTestCaseReplay _replay;
}
