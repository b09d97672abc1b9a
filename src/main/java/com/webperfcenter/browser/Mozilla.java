/*
 * Reads and writes a Firefox profile's proxy through its preferences file. readProxySettings
 * parses the user_pref lines into a map and turns network.proxy.type and its companion keys into
 * settings. writeProxySettings builds the wanted preferences, drops the matching old lines and
 * appends the new ones. setProfilePath must be called first, since without a profile reading,
 * writing and the cache and cookie clearing all do nothing. The same profile is passed on the
 * command line, so the launched browser reads the file that was written.
 */
package com.webperfcenter.browser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mozilla Firefox, run in a given profile. Its proxy settings are the network.proxy preferences
 * of the profile's preferences file, which are rewritten to set them.
 */
public class Mozilla extends Browser
{
    public Mozilla(String name, String version, String path)
    {
        super(name, version, path);
    }

    public void setProfilePath(String path)
    {
        _profile = path;
    }

    public void setPrefsFilename(String name)
    {
        _prefs = name;
    }

    @Override
    public List<String> buildCommand(String url, BrowserProxySettings settings)
    {
        List<String> command = super.buildCommand(url, settings);
        // Inserted after the first element of the base command, so the profile options come before
        // the rest of it.
        if (_profile != null)
            command.addAll(1, Arrays.asList("-profile", _profile, "-no-remote"));
        return command;
    }

    @Override
    protected BrowserProxySettings readProxySettings()
    {
        BrowserProxySettings settings = new BrowserProxySettings();
        Map<String, String> prefs = readPrefs();
        // A missing type defaults to "5", which, like any value other than "1" or "2", returns the
        // settings left direct.
        String type = prefs.getOrDefault("network.proxy.type", "5");
        if ("1".equals(type))
        {
            if (prefs.containsKey("network.proxy.http"))
                settings.setProxy("http", prefs.get("network.proxy.http"), Integer.valueOf(prefs.getOrDefault("network.proxy.http_port", "80")));
            if (prefs.containsKey("network.proxy.ssl"))
                settings.setProxy("https", prefs.get("network.proxy.ssl"), Integer.valueOf(prefs.getOrDefault("network.proxy.ssl_port", "443")));
            // Set explicitly because a manual type with neither host present still counts as using
            // a proxy.
            settings.setUseProxy(true);
            String exceptions = prefs.get("network.proxy.no_proxies_on");
            if (exceptions != null && exceptions.trim().length() > 0)
                settings.setProxyExceptions(Arrays.asList(exceptions.split("\\s*,\\s*")));
        }
        else if ("2".equals(type))
        {
            settings.setUseProxy(true);
            settings.setUseAutoProxy(true);
            settings.setAutoProxy(prefs.get("network.proxy.autoconfig_url"));
        }
        return settings;
    }

    @Override
    protected void writeProxySettings(BrowserProxySettings settings) throws IOException
    {
        if (settings == null || _profile == null)
            return;
        // Insertion order here is the order in which the lines are appended to the file.
        Map<String, String> prefs = new LinkedHashMap<String, String>();
        if (!settings.useProxy())
            prefs.put("network.proxy.type", "0");
        else if (settings.useAutoProxy())
        {
            prefs.put("network.proxy.type", "2");
            // String preferences are written as quoted literals and ports as bare numbers, the
            // form user_pref values take in the file.
            prefs.put("network.proxy.autoconfig_url", quote(settings.getAutoProxy()));
        }
        else
        {
            prefs.put("network.proxy.type", "1");
            if (settings.getHttpProxyHost() != null)
            {
                prefs.put("network.proxy.http", quote(settings.getHttpProxyHost()));
                prefs.put("network.proxy.http_port", String.valueOf(settings.getHttpProxyPort()));
            }
            if (settings.getHttpsProxyHost() != null)
            {
                prefs.put("network.proxy.ssl", quote(settings.getHttpsProxyHost()));
                prefs.put("network.proxy.ssl_port", String.valueOf(settings.getHttpsProxyPort()));
            }
            prefs.put("network.proxy.no_proxies_on", quote(String.join(", ", settings.getProxyExceptions())));
        }
        // The extra preferences come last so they can override any proxy key above; their values
        // are written as given, so they must already be literal text such as false or a quoted
        // string.
        for (Map.Entry<String, String> e : settings.getBrowserUserPreferences().entrySet())
            prefs.put(e.getKey(), e.getValue());
        File file = new File(_profile, _prefs);
        // A missing file starts as an empty list and is created by the write below.
        List<String> lines = file.exists() ? new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<String>();
        // Every old proxy line is dropped, not only the keys written now, so no host from an
        // earlier setting survives (for example an old http host when only https is set now);
        // lines that don't match the pattern are kept.
        lines.removeIf(line -> {
            Matcher m = PREF.matcher(line);
            return m.matches() && (m.group(1).startsWith("network.proxy.") || prefs.containsKey(m.group(1)));
        });
        for (Map.Entry<String, String> e : prefs.entrySet())
            lines.add("user_pref(\"" + e.getKey() + "\", " + e.getValue() + ");");
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /** Turns the cache off while recording, so every request reaches the proxy. */
    @Override
    public Map<String, String> getUserPreferencesForRecording()
    {
        Map<String, String> prefs = new LinkedHashMap<String, String>();
        prefs.put("browser.cache.disk.enable", "false");
        prefs.put("browser.cache.memory.enable", "false");
        return prefs;
    }

    private Map<String, String> readPrefs()
    {
        Map<String, String> prefs = new LinkedHashMap<String, String>();
        if (_profile == null)
            return prefs;
        try
        {
            for (String line : Files.readAllLines(new File(_profile, _prefs).toPath(), StandardCharsets.UTF_8))
            {
                Matcher m = PREF.matcher(line);
                if (m.matches())
                    prefs.put(m.group(1), m.group(2).replaceAll("^\"|\"$", ""));
            }
        }
        catch (IOException e)
        {
            // no preferences file yet: the defaults
        }
        return prefs;
    }

    private static String quote(String value)
    {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled: a"b\c becomes "a\"b\\c", and null becomes "".
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    @Override
    public void clearCache()
    {
        if (_profile != null)
            Chrome.delete(new File(_profile, "cache2"));
    }

    @Override
    public void clearCookies()
    {
        if (_profile != null)
            new File(_profile, "cookies.sqlite").delete();
    }

    @Override
    public boolean isRealBrowsersSupported()
    {
        return true;
    }

    /**
     * Group 1 is the name up to its closing quote; group 2 runs to the last ");" on the line, so a
     * value holding ");" stays whole.
     */
    private static final Pattern PREF = Pattern.compile("\\s*user_pref\\(\"([^\"]+)\",\\s*(.*)\\);\\s*");
    private static final long serialVersionUID = 1L;

    private String _profile;
    /**
     * The file read and written inside the profile, unless setPrefsFilename changes it.
     */
    private String _prefs = "prefs.js";
}
