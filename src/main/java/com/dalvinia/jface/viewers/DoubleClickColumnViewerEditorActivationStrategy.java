/*
 * Restricts cell editing to start only on a double click, on keyboard traversal between cells, or
 * on a request from code, so a single click just selects the row.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

/**
 * Starts cell editing on a double click, on traversal and from code, but not on a single click.
 */
public class DoubleClickColumnViewerEditorActivationStrategy extends ColumnViewerEditorActivationStrategy
{
    public DoubleClickColumnViewerEditorActivationStrategy(ColumnViewer viewer)
    {
        super(viewer);
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event)
    {
        // Key presses and single-click selections are not in this list, so they never start an
        // editor.
        return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
            || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
            || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
    }
}
