/*
 * Hands a user-chosen program its proxy in one of two ways: as environment variables on the
 * process it is launched from, or, when the system settings are chosen on Mac OS X, by changing
 * the system proxy. The two paths never both apply, since each returns early under the other's
 * condition.
 */
package com.webperfcenter.browser;

import java.io.IOException;
import java.util.Map;

/**
 * A browser the user configured by its program. With the system settings it is proxied through
 * the system proxy (Mac OS X); otherwise through the proxy environment variables of its process.
 */
public class CustomBrowser extends Browser
{
    public CustomBrowser(String name, String path)
    {
        super(name, "?", path);
        setAutoDiscovered(false);
    }

    @Override
    protected void setEnvironment(ProcessBuilder builder, BrowserProxySettings settings)
    {
        // Direct and automatic settings add no variables, because these variables carry only fixed
        // hosts and ports.
        if (settings == null || getUseSystemSettings() || !settings.useProxy() || settings.useAutoProxy())
            return;
        Map<String, String> env = builder.environment();
        if (settings.getHttpProxyHost() != null)
            env.put("http_proxy", "http://" + settings.getHttpProxyHost() + ":" + settings.getHttpProxyPort());
        if (settings.getHttpsProxyHost() != null)
            env.put("https_proxy", "http://" + settings.getHttpsProxyHost() + ":" + settings.getHttpsProxyPort());
        // Set even when there are no exceptions, giving an empty value; hosts are joined with
        // commas, so [a, b] becomes "a,b".
        env.put("no_proxy", String.join(",", settings.getProxyExceptions()));
    }

    @Override
    protected void writeProxySettings(BrowserProxySettings settings) throws IOException
    {
        if (settings != null && getUseSystemSettings() && OSXProxySettings.isOSX())
            OSXProxySettings.setOSXSystemHTTPProxy(settings);
    }

    @Override
    public boolean allowConfigureWhileRunning(boolean real_browser)
    {
        return true;
    }

    private static final long serialVersionUID = 1L;
}
