/*
 * Wraps one licence, or none, and answers load-test limits from its privilege fields. The factory
 * keeps a licence only when it grants virtual users. Otherwise the object gives the demo answers:
 * 50 users, no extra features and no expiration.
 */
package com.dalvinia.privilege;

import java.util.Date;

/**
 * The load-test privileges of one licence, or the demo ones when there is none.
 */
public class LoadTestPrivileges implements ILoadTestPrivileges
{
    /** Virtual users a load test may run without a licence. */
    public static final long DEMO_MAX_USERS = 50;

    private final PrivilegeSet _set;

    private LoadTestPrivileges(PrivilegeSet set)
    {
        _set = set;
    }

    /** @param set a licence, or null for the demo privileges. */
    public static ILoadTestPrivileges getLoadTestPrivileges(PrivilegeSet set)
    {
        // A licence without the users privilege is treated like no licence, so
        // getBackingPrivilegeSet then returns null; PrivilegeManager relies on that null to skip
        // it.
        return new LoadTestPrivileges(set != null && set.getPrivilege(Privileges.LOAD_TEST_USERS) != null ? set : null);
    }

    public long getMaxUsers()
    {
        // The stored value is trimmed and then parsed, so " 200" gives 200; non-numeric text
        // throws NumberFormatException.
        return _set == null ? DEMO_MAX_USERS : Long.parseLong(_set.getPrivilege(Privileges.LOAD_TEST_USERS).trim());
    }

    public boolean hasRealBrowserSupport()
    {
        return _set != null && _set.getPrivilege(Privileges.REAL_BROWSERS) != null;
    }

    public boolean hasServerMonitoringSupport()
    {
        return _set != null && _set.getPrivilege(Privileges.SERVER_MONITORING) != null;
    }

    public boolean hasDynatraceSupport()
    {
        return _set != null && _set.getPrivilege(Privileges.DYNATRACE) != null;
    }

    public Date getExpirationDate()
    {
        return _set == null ? null : _set.getExpiration();
    }

    public PrivilegeSet getBackingPrivilegeSet()
    {
        return _set;
    }
}
