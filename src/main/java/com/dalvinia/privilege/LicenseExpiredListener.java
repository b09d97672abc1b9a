/*
 * Callback that PrivilegeManager calls once per licence object when its expiration passes.
 */
package com.dalvinia.privilege;

/**
 * Told when an installed licence passes its expiration date.
 */
public interface LicenseExpiredListener
{
    void licenseExpired(PrivilegeSet license);
}
