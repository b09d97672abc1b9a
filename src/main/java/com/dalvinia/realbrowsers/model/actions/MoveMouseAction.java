/*
 * Plays a step that moves the mouse pointer onto the element found by the action's locator,
 * through the driver.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;

/** Moves the mouse to an element. */
public class MoveMouseAction extends ElementAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        driver.moveMouseTo(locate(driver));
    }

    private static final long serialVersionUID = 1L;
}
