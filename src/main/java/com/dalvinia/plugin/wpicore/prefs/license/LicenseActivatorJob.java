/*
 * Licence job whose automatic path activates the licence through a new
 * PortalLicenseActivationConnection. The manual path uses the export operation inherited from
 * ActivationJobWithManualExport.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeSet;

/**
 * Activates a licence with the licence server, or exports a request file to activate it by hand.
 */
class LicenseActivatorJob extends ActivationJobWithManualExport
{
    LicenseActivatorJob(PrivilegeSet license)
    {
        super(license);
    }

    public void autoSubmit() throws LicenseException
    {
        new LicenseActivator(new PortalLicenseActivationConnection(), _license).activate();
    }

    public FileProcessingOperation createExportLicenseOperation()
    {
        return createManualExportOperation();
    }

    public Boolean exportAfterAutosubmit()
    {
        // FALSE: nothing is exported after a successful activation, unlike in
        // LicenseDeactivatorJob.
        return Boolean.FALSE;
    }

    public boolean requestCancel(LicenseActivationWizard wiz)
    {
        // Cancelling is always accepted; the wizard argument is not used.
        return true;
    }
}
