/*
 * Push-button action that opens a failed browser step's screenshot in an image viewer dialog. The
 * constructor subscribes to the part's selection provider and checks the current selection at
 * once, so the enablement is right before any change event arrives. Every later change runs
 * updateSelection again. updateSelection stores the chosen error in _error and enables the action
 * only when that error carries a screenshot. run reads _error and so depends on being invoked only
 * while the action is enabled.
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
import org.eclipse.ui.IWorkbenchPart;

/**
 * Shows the screenshot taken when the selected browser step failed, in a separate window.
 * Enabled only for a browser step error that has a screenshot.
 */
public class ShowScreenshotAction extends Action
{
    /**
     * @param source workbench part which supplies the selection for this action
     */
    public ShowScreenshotAction(IWorkbenchPart source)
    {
        super(TextFactory.getText("LoadtestErrorPanel.show_screenshot"), IAction.AS_PUSH_BUTTON);
        _source = source;
        ISelectionProvider provider = source.getSite().getSelectionProvider();
        provider.addSelectionChangedListener(_listener);
        // Evaluates the selection already present, because the listener fires only on later
        // changes.
        updateSelection(provider.getSelection());
    }

    @Override
    public void run()
    {
        new ImageViewerDialog(_source.getSite().getShell(), _error.getScreenshot()).open();
    }

    private void updateSelection(ISelection selection)
    {
        // Cleared first, so any other selection leaves the action disabled. This includes an empty
        // selection, another error type, or a browser step error without a screenshot.
        _error = null;
        if (selection instanceof PlaybackErrorSelection)
        {
            PlaybackError error = ((PlaybackErrorSelection) selection)._error;
            if (error instanceof BrowserStepError && ((BrowserStepError) error).getScreenshot() != null)
                _error = (BrowserStepError) error;
        }
        setEnabled(_error != null);
    }

    private final ISelectionChangedListener _listener = event -> updateSelection(event.getSelection());
    private final IWorkbenchPart _source;
    /**
     * Null whenever the action is disabled; it is set only to an error whose screenshot is
     * non-null.
     */
    private BrowserStepError _error;
}
