/*
 * Recolours the editor's text and sets its tooltip after every keystroke, from the validity the
 * base TextCellEditor has just computed.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text cell editor that shows its validator's complaint while typing: the text turns the error
 * colour and the message becomes its tooltip. Invalid values are not applied.
 */
public class ValidatedTextCellEditor extends TextCellEditor
{
    public ValidatedTextCellEditor(Composite parent)
    {
        this(parent, SWT.SINGLE);
    }

    public ValidatedTextCellEditor(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    protected void editOccured(ModifyEvent e)
    {
        // The base method runs the validator on the new text first, so the validity and error
        // message read below belong to this keystroke.
        super.editOccured(e);
        Text text = (Text) getControl();
        boolean valid = isValueValid();
        // Null restores the control's default colour, and below it removes the tooltip once the
        // text is valid again.
        text.setForeground(valid ? null : JFaceResources.getColorRegistry().get(JFacePreferences.ERROR_COLOR));
        text.setToolTipText(valid ? null : getErrorMessage());
    }
}
