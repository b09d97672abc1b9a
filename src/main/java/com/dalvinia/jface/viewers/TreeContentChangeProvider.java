/*
 * Registration for TreeContentChangeListener callbacks, which the provider fires after each node
 * it adds, removes or changes.
 */
package com.dalvinia.jface.viewers;

/**
 * A tree content provider that reports its changes to TreeContentChangeListeners.
 */
public interface TreeContentChangeProvider
{
    void addTreeElementListener(TreeContentChangeListener listener);

    void removeTreeElementListener(TreeContentChangeListener listener);
}
