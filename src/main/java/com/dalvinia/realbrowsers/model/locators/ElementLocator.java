/*
 * Base type of the ways a step finds its element: resolve reads the current values in the browser
 * and returns the locator string, such as "id=login", that the driver searches by.
 */
package com.dalvinia.realbrowsers.model.locators;

import java.io.Serializable;

import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/** Finds an element of the page: resolved at replay to a "kind=value" locator for the driver. */
public abstract class ElementLocator implements Serializable
{
    public abstract String resolve(RealBrowser browser);

    private static final long serialVersionUID = 1L;
}
