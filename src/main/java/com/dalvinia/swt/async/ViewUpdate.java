/*
 * Two factories build the update: hideView keeps a view part and leaves the id null, and showView
 * keeps an id and leaves the part null. execute looks up the window's active page only when it
 * runs, does nothing without one, and otherwise hides the part or shows the view by id.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Shows or hides a view in a workbench window's active page.
 */
public class ViewUpdate implements AsyncUpdateTarget
{
    public static ViewUpdate hideView(IWorkbenchWindow window, IViewPart view)
    {
        return new ViewUpdate(window, view, null);
    }

    public static ViewUpdate showView(IWorkbenchWindow window, String view_id)
    {
        return new ViewUpdate(window, null, view_id);
    }

    private ViewUpdate(IWorkbenchWindow window, IViewPart view, String view_id)
    {
        _window = window;
        _view = view;
        _view_id = view_id;
    }

    public void execute()
    {
        IWorkbenchPage page = _window.getActivePage();
        if (page == null)
            return;
        // A non-null part selects hiding; showView always leaves it null, so only that factory
        // reaches showView below.
        if (_view != null)
        {
            page.hideView(_view);
            return;
        }
        try
        {
            // VIEW_VISIBLE makes the view visible without activating it; the null secondary id
            // means the primary instance.
            page.showView(_view_id, null, IWorkbenchPage.VIEW_VISIBLE);
        }
        catch (PartInitException e)
        {
            Debug.log.out("ViewUpdate - unable to show view " + _view_id, e);
        }
    }

    private final IWorkbenchWindow _window;
    private final IViewPart _view;
    private final String _view_id;
}
