/*
 * Ties the OpenReport handler to one part's site: the page the part lives in and whatever its
 * selection provider currently selects.
 */
package com.dalvinia.plugin.wpicore.workbench.commands;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * OpenReport for one part: its page and the selection of its selection provider.
 */
class SiteScopedOpenReportHandler extends OpenReportHandler
{
    private final IWorkbenchPartSite _site;

    SiteScopedOpenReportHandler(IWorkbenchPartSite site)
    {
        _site = site;
    }

    @Override
    protected IWorkbenchPage getPage()
    {
        return _site.getPage();
    }

    @Override
    protected ISelection getSelection()
    {
        ISelectionProvider provider = _site.getSelectionProvider();
        // A part may set no selection provider; the handler then gets a null selection rather than
        // an exception.
        return provider == null ? null : provider.getSelection();
    }
}
