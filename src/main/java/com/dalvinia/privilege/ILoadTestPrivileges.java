/*
 * Read-only answers about load testing drawn from at most one backing licence, so callers compare
 * or display limits without parsing licence fields.
 */
package com.dalvinia.privilege;

import java.util.Date;

/**
 * What load testing the installed licences allow.
 */
public interface ILoadTestPrivileges
{
    long getMaxUsers();

    boolean hasRealBrowserSupport();

    boolean hasServerMonitoringSupport();

    boolean hasDynatraceSupport();

    Date getExpirationDate();

    /** @return the licence these privileges come from, or null in demo mode. */
    PrivilegeSet getBackingPrivilegeSet();
}
