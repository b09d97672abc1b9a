/*
 * Lets an import test each licence against a page's rules and tell the user, through a shell, when
 * one fails.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.swt.widgets.Shell;

/**
 * Which licences may be imported on a page, and what the user is told of one that may not.
 */
public interface LicenseRule
{
    boolean isLicenseApplicable(PrivilegeSet license);

    void notifyLicenseInapplicable(Shell shell);
}
