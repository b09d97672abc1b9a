/*
 * Hides one view while a browser window is open and shows it again once when that window closes.
 * Both handlers queue their work on the display thread through AsyncUpdater.displayExec. _hidden
 * and _done are volatile because dispose also changes them. After it has shown the view again, or
 * after dispose on a view it never hid, the hider does nothing more.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.browser.Browser;
import com.dalvinia.plugin.wpicore.browser.BrowserWindowListener;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Hides a view while a browser launched for recording has its window open (the view's rendered
 * content would otherwise be fetched through the recording proxy), and shows it again when that
 * window closes.
 */
class ViewHider implements BrowserWindowListener
{
    ViewHider(IViewPart view)
    {
        _view_id = view.getViewSite().getId();
        _page = view.getViewSite().getPage();
        _view = view;
    }

    @Override
    public void browserWindowOpened(Browser browser)
    {
        AsyncUpdater.displayExec(new Runnable()
        {
            public void run()
            {
                // Skips the hide when the page no longer holds this exact view instance under the
                // id, such as after it was closed or replaced.
                if (_done || _view == null || _page.findView(_view_id) != _view)
                {
                    return;
                }
                _hidden = true;
                _page.hideView(_view);
            }
        });
    }

    @Override
    public void browserWindowClosed(Browser browser)
    {
        AsyncUpdater.displayExec(new Runnable()
        {
            public void run()
            {
                if (_done || !_hidden)
                {
                    return;
                }
                // The view shown now has a hider of its own; this one is spent.
                _done = true;
                try
                {
                    // Reopens by id, so no reference to the old view is needed. VIEW_VISIBLE shows
                    // the view without activating it.
                    _page.showView(_view_id, null, IWorkbenchPage.VIEW_VISIBLE);
                }
                catch (PartInitException e)
                {
                    com.webperfcenter.util.Debug.log.out("ViewHider - cannot show view again: " + _view_id, e);
                }
            }
        });
    }

    /** Called when the view is disposed; a view hidden by this hider still comes back on close. */
    void dispose()
    {
        _view = null;
        // Once hidden, _done stays false so the close handler can still bring the view back.
        if (!_hidden)
        {
            _done = true;
        }
    }

    private final String _view_id;
    private final IWorkbenchPage _page;
    private IViewPart _view;
    private volatile boolean _hidden;
    private volatile boolean _done;
}
