/*
 * Describes a server monitored through an HTTP status page. connect returns a monitor that fetches
 * the page again on every counter request and scans it for the line whose first field matches the
 * counter's name, ignoring case. The name is taken from NAMES at the counter's position in
 * BASIC_COUNTERS, so the two lists must stay in the same order. toStoredLine gives the "http" line
 * that the manager's parse reads back.
 */
package com.dalvinia.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.net.http.HttpUrl;

/**
 * A server publishing its counters on a status page: one line per counter, "name value", named
 * cpu, memory, disk and net_sent.
 */
public class HttpServerMonitorConfiguration extends ServerMonitorConfiguration
{
    public HttpServerMonitorConfiguration(HttpUrl url)
    {
        _url = url;
    }

    public HttpUrl getUrl()
    {
        return _url;
    }

    @Override
    public String getHost()
    {
        return _url.getHost();
    }

    @Override
    public ServerMonitorType getServerMonitorType()
    {
        return ServerMonitorType.HTTP;
    }

    @Override
    protected ISystemPerformanceMonitor connect()
    {
        return counter -> {
            // A counter outside BASIC_COUNTERS has index -1, so this line throws before any
            // request is made.
            String name = NAMES[PredefinedCounterDescriptor.BASIC_COUNTERS.indexOf(counter)];
            try
            {
                // Each reading opens a new connection, and each of the two timeouts is five
                // seconds.
                HttpURLConnection connection = (HttpURLConnection)new URL(_url.toString()).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
                {
                    for (String line; (line = in.readLine()) != null;)
                    {
                        // For example, "  cpu   42.5 " trims and splits into "cpu" and "42.5";
                        // lines with any other number of fields are skipped.
                        String[] f = line.trim().split("\\s+");
                        if (f.length == 2 && f[0].equalsIgnoreCase(name))
                            return Double.parseDouble(f[1]);
                    }
                }
            }
            catch (IOException | NumberFormatException e)
            {
                // Network and number-parsing failures both become PerformanceMonitorException,
                // which ServerMonitor takes to mean the server stopped answering.
                throw new PerformanceMonitorException("Status page " + _url + " unreadable: " + e.getMessage(), e);
            }
            // Reached when the page ends without a matching line.
            throw new PerformanceMonitorException("Status page " + _url + " has no " + name, null);
        };
    }

    @Override
    String toStoredLine()
    {
        // Matches the "http" case in the manager's parse, which reads the URL from the second
        // field.
        return "http " + _url;
    }

    private static final String[] NAMES = { "cpu", "memory", "disk", "net_sent" };
    private final HttpUrl _url;
}
