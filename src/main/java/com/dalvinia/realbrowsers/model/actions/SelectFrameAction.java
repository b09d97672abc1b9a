/*
 * Switches the driver into the frame element the locator finds, or back to the top document when
 * the action has no locator.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;

/** Selects the frame the locator finds, or the top document when none is set. */
public class SelectFrameAction extends ElementAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // Null tells the driver to select the top document; locate is only called when a locator
        // is set.
        driver.selectFrame(getLocator() == null ? null : locate(driver));
    }

    private static final long serialVersionUID = 1L;
}
