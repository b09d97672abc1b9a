/*
 * Lists the kinds of server monitor; only WP_ADVANCED needs a licence, and each kind's display
 * text is looked up by its name.
 */
package com.dalvinia.servers;

import com.webperfcenter.util.TextFactory;

/**
 * The kinds of server monitor.
 */
public enum ServerMonitorType
{
    LOCAL, WP_BASIC, WP_ADVANCED, WINDOWS, HTTP;

    /** Whether the monitor needs the advanced monitoring licence. */
    public boolean requiresLicense()
    {
        return this == WP_ADVANCED;
    }

    public String toLocalizedString()
    {
        // For example, WP_BASIC looks up the key "ServerMonitorType.wp_basic".
        return TextFactory.getText("ServerMonitorType." + name().toLowerCase());
    }
}
