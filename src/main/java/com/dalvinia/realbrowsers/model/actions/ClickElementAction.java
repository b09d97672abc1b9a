/*
 * Plays a click on the element its locator resolves to; an unset locator throws before the driver
 * is called.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;

/** Clicks an element of the page. */
public class ClickElementAction extends ElementAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        driver.click(locate(driver));
    }

    private static final long serialVersionUID = 1L;
}
