/*
 * Moves a licence out of this installation: the inherited export writes it to the target file, and
 * only then is it destroyed by its serial.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.File;
import java.io.IOException;

/**
 * Exports a licence to a file, then removes it from this installation.
 */
class MoveLicenseOperation extends BackupSingleLicenseOperation
{
    MoveLicenseOperation(PrivilegeSet set)
    {
        super(set);
    }

    protected void export(File target) throws IOException
    {
        super.export(target);
        // Reached only when the write above returned without an IOException, so a failed export
        // leaves the licence installed.
        PrivilegeManager.getInstance().destroyPrivilegeSet(_license.getSerial());
    }
}
