/*
 * Opens a dialog with the HTML captured for the error shown by a StepDisplay. The error is read
 * from the display only when run is called, so the action can be built before any error exists. If
 * there is no error, or the error is not a BrowserStepError, this is logged and no dialog opens.
 * The text, icon and enablement come from fixed overrides rather than stored state.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepDisplay;
import com.dalvinia.plugin.wpicore.errors.HtmlViewerDialog;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Shows the HTML captured with a step error.
 * 
 */
public class ShowStepErrorHtmlAction extends Action
{
    public ShowStepErrorHtmlAction(StepDisplay display) {
        _display = display;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled; the checks on the error happen in run instead.
        return true;
    }

    @Override
    public String getText() {
        return TextFactory.getText("ShowStepErrorHtmlAction.tip");
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return WPImageCache.getInstance().getImageDescriptor("html.gif");
    }

    @Override
    public void run() {
        // Ensure we have the correct kind of error.
        com.webperfcenter.util.Error error = _display.getError();
        if (error == null) {
            Debug.log.out("ShowStepErrorHtmlAction.run() - Should have have been invoked on a StepDisplay without an error???");
            return;
        } else if (!((Object)error instanceof BrowserStepError)) {
            Debug.log.out("ShowStepErrorHtmlAction.run() - Should have have been invoked on a " + ((Object)error).getClass().getSimpleName());
            return;
        }

        // View the error's HTML, followed by the replay if there is one.
        if (((BrowserStepError)(Object)error).getReplay() != null) {
            // When a replay exists, its toString text is appended directly after the HTML, so both
            // show in one dialog.
            new HtmlViewerDialog(_display.getControl().getShell(), ((BrowserStepError)(Object)error).getHTML() + ((BrowserStepError)(Object)error).getReplay().toString()).open();
        } else {
            new HtmlViewerDialog(_display.getControl().getShell(), ((BrowserStepError)(Object)error).getHTML()).open();
        }
    }

    /**
     * Set only by the constructor; it supplies both the error and the parent shell for the dialog.
     */
    StepDisplay _display;
}
