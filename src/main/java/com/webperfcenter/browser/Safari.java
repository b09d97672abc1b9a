/*
 * Launches Safari with the macOS open command and reads and writes its proxy as the system
 * settings through OSXProxySettings, so any change applies to the whole system, not only to
 * Safari.
 */
package com.webperfcenter.browser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Apple Safari, which takes the system proxy settings of Mac OS X. */
public class Safari extends Browser
{
    public Safari(String path)
    {
        super("Safari", "?", path);
    }

    @Override
    public List<String> buildCommand(String url, BrowserProxySettings settings)
    {
        // The settings play no part in the command.
        return Arrays.asList("open", "-a", getPath(), url);
    }

    @Override
    protected BrowserProxySettings readProxySettings()
    {
        BrowserProxySettings settings = OSXProxySettings.getOriginalOSXSystemProxySettings();
        // Unreadable system settings give direct settings instead of null.
        return settings != null ? settings : new BrowserProxySettings();
    }

    @Override
    protected void writeProxySettings(BrowserProxySettings settings) throws IOException
    {
        if (settings != null)
            OSXProxySettings.setOSXSystemHTTPProxy(settings);
    }

    private static final long serialVersionUID = 1L;
}
