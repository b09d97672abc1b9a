/*
 * Records the tree path under the cursor on every dragEnter and dragOver, before the base adapter
 * handles the event, so subclasses can tell which occurrence of a shared element is the target.
 * The last recorded path stays in place for the drop that follows.
 */
package com.dalvinia.jface.viewers;

import java.util.LinkedList;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A drop adapter that also knows the tree path of the current drop target, for trees whose
 * elements can appear under several parents.
 */
public abstract class ViewerDropAdapterWithPath extends ViewerDropAdapter
{
    protected ViewerDropAdapterWithPath(Viewer viewer)
    {
        super(viewer);
    }

    @Override
    public void dragEnter(DropTargetEvent event)
    {
        // Set before the super call because the base adapter validates the drop during that call.
        _path = pathOf(event);
        super.dragEnter(event);
    }

    @Override
    public void dragOver(DropTargetEvent event)
    {
        _path = pathOf(event);
        super.dragOver(event);
    }

    /** @return the path of the element under the cursor, or null when not over a tree item */
    protected TreePath getCurrentTargetPath()
    {
        return _path;
    }

    private static TreePath pathOf(DropTargetEvent event)
    {
        if (!(event.item instanceof TreeItem))
            return null;
        LinkedList<Object> segments = new LinkedList<Object>();
        // Walks from the target item up to a root item, adding each element at the front; an item
        // C under B under A gives the path [A, B, C].
        for (TreeItem item = (TreeItem) event.item; item != null; item = item.getParentItem())
            segments.addFirst(item.getData());
        return new TreePath(segments.toArray());
    }

    private TreePath _path;
}
