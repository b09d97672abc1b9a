/*
 * Callbacks a provider fires after changing its tree; each carries the viewer and the provider, so
 * one listener can serve several trees.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.Viewer;

/**
 * Told by a tree content provider when it has added, removed or changed a node in its viewer.
 */
public interface TreeContentChangeListener
{
    void treeNodeAdded(Viewer viewer, TreeContentChangeProvider provider, Object parent, Object child);

    void treeNodeRemoved(Viewer viewer, TreeContentChangeProvider provider, Object parent, Object child);

    void treeNodeChanged(Viewer viewer, TreeContentChangeProvider provider, Object node);
}
