/*
 * Builds Chrome's launch command by inserting options after the first element of the base command:
 * a private profile folder, first-run suppression, the extension if one was found, and then the
 * proxy as command-line switches. The extension folder is looked up once by setupBrowserExtensions
 * and kept in a static field shared by all instances, so that call must come before the launches
 * that should load it. Cache and cookies are cleared by deleting files in the same profile folder.
 */
package com.webperfcenter.browser;

import java.io.File;
import java.util.List;

import com.webperfcenter.trainer.model.SystemProperties;

/**
 * Google Chrome or Chromium. Its proxy is given on the command line of each launch, so its own
 * settings are never changed; it runs in a profile of the program's own.
 */
public class Chrome extends Browser
{
    public static final String NAME = "Google Chrome";

    /** Whether the recording extension has been set up in this session. */
    public static boolean SETUP_COMPLETE = false;

    public Chrome(String name, String version, File path)
    {
        super(name, version, path.getPath());
    }

    /** Sets up the recording extension shipped in the bundle's "chrome-extension" folder (if any). */
    public static void setupBrowserExtensions(String bundle_path)
    {
        File extension = new File(bundle_path, "chrome-extension");
        // Null when the bundle has no such folder, which makes buildCommand leave out the
        // --load-extension option.
        _extension = extension.isDirectory() ? extension.getPath() : null;
        SETUP_COMPLETE = true;
    }

    @Override
    public List<String> buildCommand(String url, BrowserProxySettings settings)
    {
        List<String> command = super.buildCommand(url, settings);
        // The insertion point starts just after the first element, and each insertion advances it
        // so the options keep the order written here.
        int at = 1;
        command.add(at++, "--user-data-dir=" + SystemProperties.getPreferencesFile("chrome-profile"));
        command.add(at++, "--no-first-run");
        // Chromium refuses to start as root unless its sandbox is switched off.
        if ("root".equals(System.getProperty("user.name")))
            command.add(at++, "--no-sandbox");
        if (_extension != null)
            command.add(at++, "--load-extension=" + _extension);
        // With no settings or with the system settings in use, no proxy switch is added.
        if (settings == null || getUseSystemSettings())
            return command;
        if (!settings.useProxy())
            command.add(at, "--no-proxy-server");
        else if (settings.useAutoProxy())
            command.add(at, "--proxy-pac-url=" + settings.getAutoProxy());
        else
        {
            StringBuilder proxy = new StringBuilder();
            for (String protocol : settings.getProxyProtocols())
            {
                // Any protocol other than "http" takes the https host and port. Example: http at
                // h:8080 and https at h:8443 give "http=h:8080;https=h:8443", with a separator
                // only between entries.
                String host = "http".equals(protocol) ? settings.getHttpProxyHost() : settings.getHttpsProxyHost();
                int port = "http".equals(protocol) ? settings.getHttpProxyPort() : settings.getHttpsProxyPort();
                proxy.append(proxy.length() > 0 ? ";" : "").append(protocol).append('=').append(host).append(':').append(port);
            }
            command.add(at++, "--proxy-server=" + proxy);
            // Chrome bypasses the proxy for loopback hosts unless told not to.
            command.add(at, "--proxy-bypass-list=<-loopback>" + (settings.getProxyExceptions().isEmpty() ? "" : ";" + String.join(";", settings.getProxyExceptions())));
        }
        return command;
    }

    @Override
    public void clearCache()
    {
        delete(new File(SystemProperties.getPreferencesFile("chrome-profile"), "Default/Cache"));
    }

    @Override
    public void clearCookies()
    {
        delete(new File(SystemProperties.getPreferencesFile("chrome-profile"), "Default/Cookies"));
    }

    static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because a folder must be empty to be removed.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    @Override
    public boolean allowConfigureWhileRunning(boolean real_browser)
    {
        return true;
    }

    @Override
    public boolean isRealBrowsersSupported()
    {
        return true;
    }

    private static final long serialVersionUID = 1L;

    private static String _extension;
}
