/*
 * A tree filter that keeps a node only if it is a leaf, or if some descendant passes both the
 * viewer's other filters and this filter. It walks the tree through the content provider, so the
 * viewer must be a StructuredViewer with an ITreeContentProvider.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Hides tree nodes that have children but none left visible after the viewer's other filters.
 */
public class EmptyTreeNodeFilter extends ViewerFilter
{
    @Override
    public boolean select(Viewer viewer, Object parent, Object element)
    {
        ITreeContentProvider provider = (ITreeContentProvider) ((StructuredViewer) viewer).getContentProvider();
        Object[] children = provider.getChildren(element);
        if (isLeaf(element, children))
            return true;
        for (Object child : children)
            if (passesOthers((StructuredViewer) viewer, element, child) && select(viewer, element, child))
                return true;
        return false;
    }

    /** A leaf is always shown; by default a leaf is an element without children. */
    protected boolean isLeaf(Object element, Object[] children)
    {
        return children == null || children.length == 0;
    }

    private boolean passesOthers(StructuredViewer viewer, Object parent, Object child)
    {
        for (ViewerFilter f : viewer.getFilters())
            if (f != this && !f.select(viewer, parent, child))
                return false;
        return true;
    }
}
