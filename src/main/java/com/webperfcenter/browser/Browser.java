/*
 * Base for the browsers used for recording and replay, keeping the user's options and launching
 * the executable at its path. Launching takes two steps. First, setCurrentProxySettings writes the
 * chosen proxy settings through the writeProxySettings hook and marks them current. Then
 * displayURL builds the command and environment from those current settings and keeps the started
 * process for close. Subclasses override the hooks; the base versions pass only the URL, set no
 * environment and read direct settings. Instances are serialized in the saved browser list, except
 * for the current settings and the process.
 */
package com.webperfcenter.browser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.webperfcenter.net.ssl.SystemCertificateStore;

/**
 * A web browser the user records and replays with: where it is, its options, and how it is
 * launched with proxy settings. The settings to apply are set with {@link #setProxySettings},
 * then applied for a launch with {@link #setCurrentProxySettings}; the browser's own settings,
 * as found, are its original settings.
 */
public abstract class Browser implements Serializable
{
    protected Browser(String name, String version, String path)
    {
        _name = name;
        _version = version;
        _path = path;
    }

    /**
     * Launches the browser at the URL with the settings last applied; returns its process, or
     * null when no process of the browser's own was started.
     */
    public Process displayURL(String url, BrowserLaunchContext context) throws IOException
    {
        // Independent windows get null, meaning the browser's own settings. Otherwise _current is
        // used, which stays null until setCurrentProxySettings has run since this object was
        // created or read back.
        ProcessBuilder builder = new ProcessBuilder(buildCommand(url, context == BrowserLaunchContext.INDEPENDENT_PROCESS ? null : _current));
        setEnvironment(builder, context == BrowserLaunchContext.INDEPENDENT_PROCESS ? null : _current);
        // Replaces any earlier process reference, so close only reaches the latest launch.
        _process = builder.start();
        return _process;
    }

    /** The command that opens the URL with the proxy settings (null: the browser's own). */
    public List<String> buildCommand(String url, BrowserProxySettings settings)
    {
        List<String> command = new ArrayList<String>();
        command.add(_path);
        command.add(url);
        return command;
    }

    /** Sets the launched process's environment for the settings; nothing by default. */
    protected void setEnvironment(ProcessBuilder builder, BrowserProxySettings settings)
    {
    }

    /** Ends the browser process launched last; forcibly when told to. */
    public void close(boolean force)
    {
        Process process = _process;
        // Nothing launched, or already closed: nothing to do.
        if (process == null)
            return;
        if (force)
            process.destroyForcibly();
        else
            process.destroy();
        // Cleared, so a second close is a no-op.
        _process = null;
    }

    // ---- proxy settings

    public BrowserProxySettings getProxySettings()
    {
        return _proxy_settings;
    }

    /** The settings to apply at the next {@link #setCurrentProxySettings}. */
    public void setProxySettings(BrowserProxySettings settings)
    {
        _proxy_settings = settings;
    }

    /** Applies the proxy settings for the launch context (null: no particular launch). */
    public void setCurrentProxySettings(BrowserLaunchContext context) throws IOException
    {
        // The context is ignored here. Settings are written before being marked current, so if
        // writing throws, _current keeps its previous value.
        writeProxySettings(_proxy_settings);
        _current = _proxy_settings;
    }

    /** The browser's own settings, as found when last read. */
    public BrowserProxySettings getOriginalProxySettings()
    {
        // Read lazily on first use and then cached; the cache is saved with the browser because
        // _original is not transient.
        if (_original == null)
            reinitializeOriginalProxySettings();
        return _original;
    }

    public void reinitializeOriginalProxySettings()
    {
        _original = readProxySettings();
        // Labels the settings with the browser's name; readProxySettings must not return null or
        // this line throws.
        _original.setName(_name);
    }

    /** Reads the browser's own proxy settings; direct by default (settings given at each launch). */
    protected BrowserProxySettings readProxySettings()
    {
        return new BrowserProxySettings();
    }

    /** Writes the settings into the browser's own configuration; nothing by default. */
    protected void writeProxySettings(BrowserProxySettings settings) throws IOException
    {
    }

    /** Preferences of the browser set for recording along with the proxy; none by default. */
    public Map<String, String> getUserPreferencesForRecording()
    {
        return Collections.emptyMap();
    }

    // ---- what the browser supports

    /** The names of its running processes. */
    public List<String> getProcessNames()
    {
        // The file name of the path: for example, a path /opt/x/browser gives the single name
        // "browser".
        return Collections.singletonList(new File(_path).getName());
    }

    /** The store of root certificates the browser trusts, if the program can add to it; null otherwise. */
    public SystemCertificateStore getRootCertificateStore()
    {
        return null;
    }

    /** Whether the browser can be set up for recording while an instance of it runs. */
    public boolean allowConfigureWhileRunning(boolean real_browser)
    {
        return false;
    }

    /** Whether stepped testcases can be recorded and replayed in it. */
    public boolean isRealBrowsersSupported()
    {
        return false;
    }

    public boolean isRecordingSupported()
    {
        return true;
    }

    public void clearCache()
    {
    }

    public void clearCookies()
    {
    }

    // ---- options

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getVersion()
    {
        return _version;
    }

    public void setVersion(String version)
    {
        _version = version;
    }

    public String getPath()
    {
        return _path;
    }

    public void setPath(String path)
    {
        _path = path;
    }

    public boolean getClearCache()
    {
        return _clear_cache;
    }

    public void setClearCache(boolean clear)
    {
        _clear_cache = clear;
    }

    public boolean getClearCookies()
    {
        return _clear_cookies;
    }

    public void setClearCookies(boolean clear)
    {
        _clear_cookies = clear;
    }

    /** Whether the browser takes the system's proxy settings (so those are the ones set). */
    public boolean getUseSystemSettings()
    {
        return _use_system_settings;
    }

    public void setUseSystemSettings(boolean use)
    {
        _use_system_settings = use;
    }

    /** Whether recording goes on after the launched process ends (browsers that hand over to another process). */
    public boolean getContinueRecordingAfterProcessExit()
    {
        return _continue_recording;
    }

    public void setContinueRecordingAfterProcessExit(boolean continue_recording)
    {
        _continue_recording = continue_recording;
    }

    /** Whether the program found the browser itself (rather than the user adding it). */
    public boolean isAutoDiscovered()
    {
        return _auto_discovered;
    }

    public void setAutoDiscovered(boolean auto)
    {
        _auto_discovered = auto;
    }

    /** The user's default browser for recording. */
    public boolean getIsDefault()
    {
        return _is_default;
    }

    /**
     * Package-private, like the other default flags: the manager sets them across its whole list
     * so that only the chosen browser holds each one.
     */
    void setIsDefault(boolean is_default)
    {
        _is_default = is_default;
    }

    /** The default browser for replaying stepped testcases. */
    public boolean getIsWebDriverDefault()
    {
        return _is_webdriver_default;
    }

    void setIsWebDriverDefault(boolean is_default)
    {
        _is_webdriver_default = is_default;
    }

    /** The operating system's default browser; it cannot be deleted. */
    public boolean isSystemDefault()
    {
        return _system_default;
    }

    void setSystemDefault(boolean system_default)
    {
        _system_default = system_default;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    private static final long serialVersionUID = 1L;

    private String _name;
    private String _version;
    private String _path;
    private boolean _clear_cache;
    private boolean _clear_cookies;
    private boolean _use_system_settings;
    private boolean _continue_recording;
    /**
     * Starts true, so a browser counts as found unless setAutoDiscovered(false) is called.
     */
    private boolean _auto_discovered = true;
    private boolean _is_default;
    private boolean _is_webdriver_default;
    private boolean _system_default;
    private BrowserProxySettings _proxy_settings;
    private BrowserProxySettings _original;
    /**
     * Transient: neither the applied settings nor the live process is saved with the browser list,
     * and both are null after the list is read back.
     */
    private transient BrowserProxySettings _current;
    private transient Process _process;
}
