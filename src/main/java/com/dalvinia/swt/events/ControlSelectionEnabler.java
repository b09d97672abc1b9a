/*
 * enableOnSelection adds a listener to the viewer and sets the control's enabled state from the
 * current selection at once, so the control is right before any selection event arrives. Each
 * later selection change enables the control exactly when the new selection is non-empty.
 */
package com.dalvinia.swt.events;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Keeps a control enabled only while a viewer has a non-empty selection.
 */
public class ControlSelectionEnabler implements ISelectionChangedListener
{
    public static void enableOnSelection(Viewer viewer, Control control)
    {
        ControlSelectionEnabler enabler = new ControlSelectionEnabler(control);
        viewer.addSelectionChangedListener(enabler);
        control.setEnabled(!viewer.getSelection().isEmpty());
    }

    private ControlSelectionEnabler(Control control)
    {
        _control = control;
    }

    public void selectionChanged(SelectionChangedEvent event)
    {
        // The listener stays on the viewer after the control is disposed, so disposed controls are
        // skipped.
        if (!_control.isDisposed())
            _control.setEnabled(!event.getSelection().isEmpty());
    }

    private final Control _control;
}
