/*
 * A DialogCellEditor that opens its dialog right after the cell is activated.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A dialog cell editor that opens its dialog as soon as the cell is activated, without a click
 * on the "..." button.
 */
public abstract class AutoActivatingDialogCellEditor extends DialogCellEditor
{
    public AutoActivatingDialogCellEditor(Composite parent)
    {
        super(parent);
    }

    @Override
    public void activate()
    {
        super.activate();
        final Control control = getControl();
        // The dialog opens in a later turn of the event loop, after activation has finished. By
        // then the editor may have been deactivated or its control disposed, which the check
        // guards against.
        control.getDisplay().asyncExec(() ->
        {
            if (control.isDisposed() || !isActivated())
                return;
            Object value = openDialogBox(control);
            // A null result means the dialog was cancelled, so editing ends without applying a
            // value.
            if (value == null)
            {
                fireCancelEditor();
                return;
            }
            if (isCorrect(value))
            {
                markDirty();
                doSetValue(value);
            }
            fireApplyEditorValue();
        });
    }
}
