/*
 * Callback telling the launcher whether an embedded browser reached its init page or failed to.
 */
package com.dalvinia.plugin.wpicore.browser;

/**
 * Told whether an embedded browser widget reached the proxied init page.
 */
public interface BrowserLaunchListener
{
    void browserLaunchComplete();

    void browserLaunchFailed();
}
