/*
 * Licence job whose automatic path deactivates the licence through a new
 * PortalLicenseActivationConnection. The manual path uses the export operation inherited from
 * ActivationJobWithManualExport.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeSet;

/**
 * Deactivates a licence with the licence server (so it can move to another machine), or exports a
 * request file to deactivate it by hand.
 */
class LicenseDeactivatorJob extends ActivationJobWithManualExport
{
    LicenseDeactivatorJob(PrivilegeSet license)
    {
        super(license);
    }

    public void autoSubmit() throws LicenseException
    {
        // A new connection is made on every call, and a refusal surfaces as a LicenseException.
        new LicenseActivator(new PortalLicenseActivationConnection(), _license).deactivate();
    }

    public FileProcessingOperation createExportLicenseOperation()
    {
        return createManualExportOperation();
    }

    public Boolean exportAfterAutosubmit()
    {
        // TRUE, where LicenseActivatorJob answers FALSE.
        return Boolean.TRUE;
    }

    public boolean requestCancel(LicenseActivationWizard wiz)
    {
        // Cancelling is always accepted; the wizard argument is not used.
        return true;
    }
}
