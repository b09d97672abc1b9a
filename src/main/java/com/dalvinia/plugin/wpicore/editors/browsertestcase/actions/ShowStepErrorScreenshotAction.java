package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepDisplay;
import com.dalvinia.plugin.wpicore.errors.ImageViewerDialog;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Shows the screenshot from a step error.
 * 
 */
public class ShowStepErrorScreenshotAction extends Action
{
    /**
     * @param display We need a link to the StepDisplay to show the error screenshot
     */
    public ShowStepErrorScreenshotAction(StepDisplay display) {
        // Only the display is kept; its error is read when run() is called, so the screenshot
        // shown is the one present at click time.
        _display = display;
    }
    
    @Override
    public boolean isEnabled() {
        // Always enabled; run() itself logs and returns when the display has no BrowserStepError.
        return true;
    }
    
    @Override
    public String getText() {
        // Text and icon come from overrides on every query rather than being set in the
        // constructor.
        return TextFactory.getText("ShowStepErrorScreenshotAction.tip");
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return WPImageCache.getInstance().getImageDescriptor("picture.gif");
    }

    @Override
    public void run() {
        // Ensure we have the correct kind of error.
        com.webperfcenter.util.Error error = _display.getError();
        if (error == null) {
            Debug.log.out("ShowStepErrorScreenshotAction.run() - Should not have have been invoked on a StepDisplay without an error!");
            return;
        } else if (!((Object)error instanceof BrowserStepError)) {
            Debug.log.out("ShowStepErrorScreenshotAction.run() - Should not have have been invoked on a " + ((Object)error).getClass().getSimpleName());
            return;
        }

        // Show the dialog window for the screenshot image.
        if (((BrowserStepError)(Object)error).getScreenshot() == null) {
            MessageDialog.openInformation(_display.getControl().getShell(), TextFactory.getText("ShowStepErrorScreenshotAction.no_screenshot.title"), TextFactory.getText("ShowStepErrorScreenshotAction.no_screenshot.message"));
        } else {
            ImageViewerDialog dialog = new ImageViewerDialog(_display.getControl().getShell(), ((BrowserStepError)(Object)error).getScreenshot());
            dialog.open();
        }
    }
    
    /** Store the display for later when we click the run button. */
    StepDisplay _display;
}
