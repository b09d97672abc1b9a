/*
 * Callback telling listeners when a browser launched for recording opens or closes its window.
 */
package com.dalvinia.plugin.wpicore.browser;

import com.webperfcenter.browser.Browser;

/**
 * Told when a browser launched for recording opens or closes its window.
 */
public interface BrowserWindowListener
{
    void browserWindowOpened(Browser browser);

    void browserWindowClosed(Browser browser);
}
