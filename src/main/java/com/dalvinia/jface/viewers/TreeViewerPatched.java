/*
 * Guards the viewer's refresh against a disposed tree; everything else behaves as in the standard
 * TreeViewer.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A TreeViewer that ignores refreshes arriving after its tree was disposed (late asynchronous
 * updates would otherwise fail on the dead widget).
 */
public class TreeViewerPatched extends TreeViewer
{
    public TreeViewerPatched(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    protected void internalRefresh(Object element, boolean update_labels)
    {
        // Refreshes queued before disposal can still arrive; they are dropped here instead of
        // touching the dead items.
        if (getTree().isDisposed())
            return;
        super.internalRefresh(element, update_labels);
    }
}
