/*
 * Wraps a licence that grants the test-suite privilege, or nothing for the demo; the factory drops
 * licences without that privilege, so a null set always means demo limits.
 */
package com.dalvinia.privilege;

import java.util.Date;

/**
 * The functional-test privileges of one licence, or the demo ones when there is none.
 */
public class FunctionalTestPrivileges implements IFunctionalTestPrivileges
{
    /** Testcases one suite may replay without a licence. */
    public static final int DEMO_TEST_SUITE_SIZE = 5;

    private final PrivilegeSet _set;

    private FunctionalTestPrivileges(PrivilegeSet set)
    {
        _set = set;
    }

    /** @param set a licence, or null for the demo privileges. */
    public static IFunctionalTestPrivileges getFunctionalTestPrivileges(PrivilegeSet set)
    {
        return new FunctionalTestPrivileges(set != null && set.getPrivilege(Privileges.TEST_SUITE) != null ? set : null);
    }

    public boolean hasTestSuitePrivilege()
    {
        return _set != null;
    }

    public Integer getTestSuiteSizeLimit()
    {
        if (_set == null)
            return DEMO_TEST_SUITE_SIZE;
        String size = _set.getPrivilege(Privileges.TEST_SUITE).trim();
        // Null means no limit; for example, " 20 " gives 20, "unlimited" or blank gives null, and
        // any other text makes Integer.valueOf throw NumberFormatException.
        return size.isEmpty() || size.equals("unlimited") ? null : Integer.valueOf(size);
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
