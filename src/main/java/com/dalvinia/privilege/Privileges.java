/*
 * Names stored after the privilege. prefix in licence files; LoadTestPrivileges looks fields up by
 * these exact strings, so changing one means licences already issued no longer match.
 */
package com.dalvinia.privilege;

/**
 * The names of the privileges a licence can grant.
 */
public class Privileges
{
    public static final String TEST_SUITE = "TestSuite";
    public static final String LOAD_TEST_USERS = "LoadTestUsers";
    public static final String REAL_BROWSERS = "RealBrowsers";
    public static final String SERVER_MONITORING = "ServerMonitoring";
    public static final String DYNATRACE = "Dynatrace";
    public static final String SUPPORT = "Support";

    /** The privileges that make a licence a load-tester (controller) licence. */
    public static final String[] PRIVILEGE_NAMES = { LOAD_TEST_USERS, REAL_BROWSERS, SERVER_MONITORING, DYNATRACE };
}
