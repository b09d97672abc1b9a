/*
 * Plays a step that moves the browser one entry forward in its history; a driver failure
 * propagates to the replay.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;

/** Goes forward in the browser history. */
public class ForwardAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        driver.forward();
    }

    private static final long serialVersionUID = 1L;
}
