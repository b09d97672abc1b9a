/*
 * Keeps the last real element chosen in _last, updated both by user selections and by setSelection
 * calls. When the user picks a ComboSeparator, the listener restores _last, or clears the
 * selection if nothing real was chosen yet.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo viewer whose input may hold ComboSeparator elements between groups: they show as a
 * line (their toString, through a plain LabelProvider), and choosing one keeps the previous choice.
 */
public class GroupedComboViewer extends ComboViewer
{
    public GroupedComboViewer(Composite parent, int style)
    {
        super(parent, style);
        addSelectionChangedListener(e ->
        {
            Object chosen = ((IStructuredSelection) e.getSelection()).getFirstElement();
            if (chosen instanceof ComboSeparator)
                setSelection(_last == null ? StructuredSelection.EMPTY : new StructuredSelection(_last));
            else
                _last = chosen;
        });
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal)
    {
        // Only a non-empty selection whose first element is not a separator updates _last.
        if (selection instanceof IStructuredSelection && !selection.isEmpty()
            && !(((IStructuredSelection) selection).getFirstElement() instanceof ComboSeparator))
            _last = ((IStructuredSelection) selection).getFirstElement();
        super.setSelection(selection, reveal);
    }

    private Object _last;
}
