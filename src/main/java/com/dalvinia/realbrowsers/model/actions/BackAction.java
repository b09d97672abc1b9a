/*
 * Plays a step that moves the browser one entry back in its history; a driver failure propagates
 * to the replay.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;

/** Goes back in the browser history. */
public class BackAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        driver.back();
    }

    private static final long serialVersionUID = 1L;
}
