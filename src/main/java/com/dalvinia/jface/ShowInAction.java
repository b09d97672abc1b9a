/*
 * Base for actions that act on another part's selection. The constructor registers a listener on
 * the source part's selection provider and calls updateSelection once with the current selection.
 * After that, every selection change reaches updateSelection again, and dispose removes the
 * listener. If the part has no selection provider, updateSelection is never called.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.Disposable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action that shows the selection of a workbench part somewhere else; it follows the part's
 * selection through updateSelection.
 */
public abstract class ShowInAction extends Action implements Disposable
{
    /** Turns an action's label into the tooltip of a generic "display in" button. */
    public static void redecorateAsGenericDisplayIn(ShowInAction action)
    {
        // The message takes the action's current text as its argument, so call this only after the
        // label is set.
        action.setToolTipText(TextFactory.getText("ShowInAction.display_in", new Object[] { action.getText() }));
    }

    protected ShowInAction(String text, IWorkbenchPart source_part)
    {
        super(text);
        _source_part = source_part;
        _source_provider = source_part.getSite().getSelectionProvider();
        if (_source_provider != null)
        {
            _source_provider.addSelectionChangedListener(_listener);
            // This runs inside the base constructor, before any subclass constructor body or
            // subclass field initializer has run. _listener is already set here, because this
            // class's field initializers run before its constructor body.
            updateSelection(_source_provider.getSelection());
        }
    }

    /** Enables the action for selections it can show. */
    protected abstract void updateSelection(ISelection selection);

    public void dispose()
    {
        if (_source_provider != null)
            _source_provider.removeSelectionChangedListener(_listener);
    }

    private final ISelectionChangedListener _listener = new ISelectionChangedListener()
    {
        public void selectionChanged(SelectionChangedEvent event)
        {
            updateSelection(event.getSelection());
        }
    };

    protected final IWorkbenchPart _source_part;
    protected final ISelectionProvider _source_provider;
}
