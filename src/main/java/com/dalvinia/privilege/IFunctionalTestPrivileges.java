/*
 * Read-only answers about functional testing that callers query instead of reading licence fields;
 * every answer comes from at most one backing licence.
 */
package com.dalvinia.privilege;

import java.util.Date;

/**
 * What functional testing (testcase suites) the installed licences allow.
 */
public interface IFunctionalTestPrivileges
{
    boolean hasTestSuitePrivilege();

    /** @return the most testcases one suite may replay, or null for no limit. */
    Integer getTestSuiteSizeLimit();

    Date getExpirationDate();

    /** @return the licence these privileges come from, or null in demo mode. */
    PrivilegeSet getBackingPrivilegeSet();
}
