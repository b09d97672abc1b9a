/*
 * Opens a browser step error's HTML in a viewer dialog, appending the replay's string form when a
 * replay exists. The action tracks its workbench part's selection and is enabled only while that
 * selection is a PlaybackErrorSelection holding a BrowserStepError with non-null HTML. The
 * constructor registers a listener and evaluates the current selection, and dispose() removes the
 * listener.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Show the current error's HTML content in a separate window.
 * 
 */
public class ShowHTMLAction extends Action
{
    /**
     * @param source workbench part which supplies the selection for this action
     */
    public ShowHTMLAction(IWorkbenchPart source)
    {
        super(TextFactory.getText("LoadtestErrorPanel.show_html"), IAction.AS_PUSH_BUTTON);

        _source = source;
        _source_provider = source.getSite().getSelectionProvider();
        _source_provider.addSelectionChangedListener(_listener);
        // The current selection is evaluated at once so enablement is correct before the first
        // change event arrives.
        updateSelection(_source_provider.getSelection());
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run()
    {
        // run() relies on _error being non-null, which holds only while the action is enabled.
        if (_error.getReplay() != null)
        {
            final HtmlViewerDialog dialog = new HtmlViewerDialog(_source.getSite().getShell(), _error.getHTML() + _error.getReplay().toString());
            dialog.open();
        }
        else
        {
            final HtmlViewerDialog dialog = new HtmlViewerDialog(_source.getSite().getShell(), _error.getHTML());
            dialog.open();
        }
    }

    /**
     * Stop listening to the selection of the workbench part.
     */
    public void dispose()
    {
        // Call this when the part goes away; otherwise the provider keeps notifying this action.
        _source_provider.removeSelectionChangedListener(_listener);
    }

    /**
     * update state based on selected object
     * 
     * @param selection the new selection of the workbench part for this action
     */
    protected void updateSelection(ISelection selection)
    {
        // Resetting first means any selection that fails the checks below disables the action.
        _error = null;

        if (selection instanceof PlaybackErrorSelection)
        {
            final PlaybackError error = ((PlaybackErrorSelection) selection)._error;
            if (error != null && error instanceof BrowserStepError && ((BrowserStepError) error).getHTML() != null)
            {
                _error = (BrowserStepError) error;
            }
        }

        setEnabled(_error != null);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private final ISelectionChangedListener _listener = new ISelectionChangedListener()
    {
        public void selectionChanged(SelectionChangedEvent event)
        {
            updateSelection(event.getSelection());
        }
    };

    private final IWorkbenchPart _source;
    private final ISelectionProvider _source_provider;
    private BrowserStepError _error = null;
}
