/*
 * Callback that receives the cancelled licence and a readable reason;
 * PrivilegeManager.cancelPrivileges calls it.
 */
package com.dalvinia.privilege;

/**
 * Told when an installed licence is cancelled (found invalid, revoked or deactivated).
 */
public interface LicenseDisabledListener
{
    void licenseDisabled(PrivilegeSet license, String reason);
}
