/*
 * Read-only view of the live browser during a replay: page title, URL, source and text, located
 * element values and the virtual user's state, for sources that read from it.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.UserState;

/**
 * A real browser a browser testcase replays in, as seen by the sources that read from it.
 */
public interface RealBrowser
{
    String getTitle();

    String getUrl();

    String getPageSource();

    String getTextOnPage();

    /** The element's text or value found by the locator, or null. */
    String findElementValue(String locator);

    /** The virtual user's state (datasets, user variables) of this replay. */
    UserState getUserState();
}
