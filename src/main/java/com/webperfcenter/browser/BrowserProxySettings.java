/*
 * Holds one named proxy configuration and picks one of three modes from two flags: direct when the
 * use-proxy flag is off, automatic when both flags are on, and otherwise fixed hosts and ports
 * kept per protocol in two parallel maps. setProxy is the one place that writes both maps, and it
 * also switches the proxy flag on. Callers read the flags first and only then the URL or the
 * per-protocol hosts. Whole instances are also serialized to disk as backups.
 */
package com.webperfcenter.browser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.dalvinia.net.http.auth.FixedIdentity;

/**
 * A set of proxy settings, named: direct, a proxy autoconfiguration URL, or a proxy host and port
 * for each protocol (http, https), with hosts that bypass it. Used for the browsers' settings and
 * for the program's own network traffic.
 */
public class BrowserProxySettings implements Serializable
{
    /** True when both direct traffic the same way (names and options aside); nulls are equal only to nulls. */
    public static boolean equivilentSettings(BrowserProxySettings a, BrowserProxySettings b)
    {
        // Two nulls count as equivalent; a null and a non-null never do.
        if (a == null || b == null)
            return a == b;
        // Map equality ignores insertion order, but the exception list is compared in order, so
        // exceptions [a, b] and [b, a] make two settings differ.
        return a._use_proxy == b._use_proxy && a._use_auto_proxy == b._use_auto_proxy
            && Objects.equals(a._auto_proxy, b._auto_proxy) && a._hosts.equals(b._hosts) && a._ports.equals(b._ports)
            && a._exceptions.equals(b._exceptions);
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    /** True when a proxy (fixed or automatic) is used; false for direct connections. */
    public boolean useProxy()
    {
        return _use_proxy;
    }

    public void setUseProxy(boolean use)
    {
        _use_proxy = use;
    }

    public boolean useAutoProxy()
    {
        return _use_auto_proxy;
    }

    public void setUseAutoProxy(boolean use)
    {
        _use_auto_proxy = use;
    }

    /** The proxy autoconfiguration URL. */
    public String getAutoProxy()
    {
        return _auto_proxy;
    }

    public void setAutoProxy(String url)
    {
        _auto_proxy = url;
    }

    /** Sets the proxy of the protocol ("http" or "https"), and so uses a proxy; a null host removes it. */
    public void setProxy(String protocol, String host, Integer port)
    {
        // Removing clears the host and port together but leaves the use-proxy flag as it was.
        if (host == null)
        {
            _hosts.remove(protocol);
            _ports.remove(protocol);
            return;
        }
        _hosts.put(protocol, host);
        // A missing port is stored as -1, the same value the port getters return for an unset
        // protocol.
        _ports.put(protocol, port == null ? -1 : port);
        // Only the use-proxy flag is set; an auto-proxy flag already on stays on, and the auto
        // check comes first in toString and in the browsers' handling.
        _use_proxy = true;
    }

    /** The protocols that have a proxy. */
    public Set<String> getProxyProtocols()
    {
        // A live key view of the hosts map, in the order protocols were first set; a protocol set
        // again keeps its place.
        return _hosts.keySet();
    }

    public String getHttpProxyHost()
    {
        return _hosts.get("http");
    }

    /** -1 when none. */
    public int getHttpProxyPort()
    {
        // containsKey is checked before unboxing so that an unset protocol yields -1 instead of
        // unboxing null.
        return _ports.containsKey("http") ? _ports.get("http") : -1;
    }

    public String getHttpsProxyHost()
    {
        return _hosts.get("https");
    }

    public int getHttpsProxyPort()
    {
        return _ports.containsKey("https") ? _ports.get("https") : -1;
    }

    /** The hosts reached directly. */
    public List<String> getProxyExceptions()
    {
        // Returns the internal list itself, so a caller's changes alter these settings; the setter
        // instead copies its argument.
        return _exceptions;
    }

    public void setProxyExceptions(List<String> hosts)
    {
        // The copy keeps later changes to the caller's list out; a null list throws
        // NullPointerException.
        _exceptions = new ArrayList<String>(hosts);
    }

    public FixedIdentity getProxyCredentials()
    {
        return _credentials;
    }

    public void setProxyCredentials(FixedIdentity credentials)
    {
        _credentials = credentials;
    }

    /** Whether the settings apply to the user's own configuration (rather than the machine's). */
    public void setUserConfigurationScope(boolean user)
    {
        _user_scope = user;
    }

    public void setHttpVersion11(boolean use)
    {
        _http11 = use;
    }

    public boolean willUseHttpVersion11()
    {
        return _proxy_http11;
    }

    public void setProxyHttpVersion11(boolean use)
    {
        _proxy_http11 = use;
    }

    public void setPageRefresh(boolean refresh)
    {
        _page_refresh = refresh;
    }

    public void copyPageRefresh(BrowserProxySettings other)
    {
        _page_refresh = other._page_refresh;
    }

    /** The settings of the browser's other connections (e.g. dial-up entries), by name. */
    public Map<String, BrowserProxySettings> getAlternateConnections()
    {
        return _alternates;
    }

    public void setAlternateConnectionSettings(Map<String, BrowserProxySettings> settings)
    {
        // Copies the map, like the other collection setters.
        _alternates = new LinkedHashMap<String, BrowserProxySettings>(settings);
    }

    /** Browser preferences set along with the proxy (name to value); empty for none. */
    public Map<String, String> getBrowserUserPreferences()
    {
        return _preferences;
    }

    public void setBrowserUserPreferences(Map<String, String> preferences)
    {
        _preferences = new LinkedHashMap<String, String>(preferences);
    }

    @Override
    public String toString()
    {
        // The automatic check only applies once a proxy is on. Example: name "office" with http
        // host h on 8080 and https host h on 8443 gives "office: http=h:8080 https=h:8443".
        if (!_use_proxy)
            return _name + ": direct";
        if (_use_auto_proxy)
            return _name + ": auto " + _auto_proxy;
        // String.valueOf writes "null" for an unnamed setting, as the concatenations above do.
        StringBuilder s = new StringBuilder(String.valueOf(_name)).append(':');
        for (String protocol : _hosts.keySet())
            s.append(' ').append(protocol).append('=').append(_hosts.get(protocol)).append(':').append(_ports.get(protocol));
        return s.toString();
    }

    private static final long serialVersionUID = 1L;

    private String _name;
    private boolean _use_proxy;
    private boolean _use_auto_proxy;
    private String _auto_proxy;
    /**
     * Keyed by the same protocol strings as _ports; setProxy puts and removes both together so
     * every host has a port.
     */
    private final Map<String, String> _hosts = new LinkedHashMap<String, String>();
    private final Map<String, Integer> _ports = new LinkedHashMap<String, Integer>();
    private List<String> _exceptions = new ArrayList<String>();
    private FixedIdentity _credentials;
    private boolean _user_scope;
    /**
     * Both HTTP version flags start on.
     */
    private boolean _http11 = true;
    private boolean _proxy_http11 = true;
    private boolean _page_refresh;
    private Map<String, BrowserProxySettings> _alternates = new LinkedHashMap<String, BrowserProxySettings>();
    private Map<String, String> _preferences = new LinkedHashMap<String, String>();
}
