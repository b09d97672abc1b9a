/*
 * A command handler that collapses a tree viewer fully and then expands it back to its auto-expand
 * level. Redraw is suspended meanwhile so the tree does not flicker.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;

/**
 * The "collapse all" command for a tree: collapses it, then re-expands it to its auto-expand
 * level.
 */
public class CollapseToDefaultLevelHandler extends AbstractHandler
{
    public CollapseToDefaultLevelHandler(AbstractTreeViewer viewer)
    {
        _viewer = viewer;
    }

    public Object execute(ExecutionEvent event)
    {
        if (_viewer.getControl().isDisposed())
            return null;
        _viewer.getControl().setRedraw(false);
        try
        {
            _viewer.collapseAll();
            int level = _viewer.getAutoExpandLevel();
            // AbstractTreeViewer.ALL_LEVELS is -1, so a tree set to auto-expand everything stays
            // collapsed here, and a level of 0 expands nothing.
            if (level > 0)
                _viewer.expandToLevel(level);
        }
        finally
        {
            _viewer.getControl().setRedraw(true);
        }
        return null;
    }

    private final AbstractTreeViewer _viewer;
}
