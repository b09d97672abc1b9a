/*
 * Ties the OpenReport handler to a window rather than to one part, so it follows whichever page is
 * active and whichever part gives the window's selection.
 */
package com.dalvinia.plugin.wpicore.workbench.commands;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * OpenReport for a workbench window: the active page and the window's current selection.
 */
class WindowScopedOpenReportHandler extends OpenReportHandler
{
    private final IWorkbenchWindow _window;

    WindowScopedOpenReportHandler(IWorkbenchWindow window)
    {
        _window = window;
    }

    @Override
    protected IWorkbenchPage getPage()
    {
        // Null while the window has no open page.
        return _window.getActivePage();
    }

    @Override
    protected ISelection getSelection()
    {
        return _window.getSelectionService().getSelection();
    }
}
