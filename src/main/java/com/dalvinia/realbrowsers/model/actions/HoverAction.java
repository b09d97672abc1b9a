/*
 * Plays a step that moves the mouse over the element its locator resolves to; an unset locator
 * throws first.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;

/** Holds the mouse over an element. */
public class HoverAction extends ElementAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        driver.moveMouseTo(locate(driver));
    }

    private static final long serialVersionUID = 1L;
}
