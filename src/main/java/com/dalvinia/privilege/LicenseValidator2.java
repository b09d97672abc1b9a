/*
 * Contract for background licence checks; PrivilegeManager.setLicenseValidator hands it a snapshot
 * of the installed licences and no delay.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.Duration;

import java.util.Collection;

/**
 * Checks installed licences with an outside authority in the background.
 */
public interface LicenseValidator2
{
    void scheduleBackgroundValidation(Collection<PrivilegeSet> sets, Duration delay);
}
