package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.IPrivilegeManager;
import com.dalvinia.privilege.IdentifierLookupException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.File;
import java.io.IOException;

abstract class ActivationJobWithManualExport extends LicenseActivationJob {
    
    public ActivationJobWithManualExport(PrivilegeSet lic) {
        super(lic);
    }
    
    /**
     * Saves the activation request to a file, then removes the license's privilege set.
     * @param file the file to save to.
     * @throws IdentifierLookupException if a privilege identifier cannot be found.
     * @throws IOException if the file cannot be saved for any reason.
     */
    protected void saveManualRequest(File file) throws IdentifierLookupException,IOException {
        IPrivilegeManager privilegemanager=PrivilegeManager.getInstance();
        // The request is saved before the privilege set is destroyed. If saving throws, the set is
        // left in place.
        privilegemanager.createActivationBundle(_license.getSerial()).save(file);
        privilegemanager.destroyPrivilegeSet(_license.getSerial());
    }

    /**
     * Creates the operation to export the request to a file.
     * @return the requested operation.
     */
    public FileProcessingOperation createManualExportOperation() {
        return new FileProcessingOperation() {
            public File process(String filename) throws Exception {
                // ".bundle" is added only when the whole path has no dot. "req" becomes
                // "req.bundle", but "my.dir/req" is left unchanged.
                if (filename.lastIndexOf('.')<0) {filename+=".bundle";}
                File target=new File(filename);
                saveManualRequest(target);
                return target;
            }
            public String getTaskName() {
                return getText("manual_export.task");
            }
            public String getErrorMessage(Exception e) {
                // An InterruptedException is reported as a cancellation, and anything else as a
                // failure.
                if (e instanceof InterruptedException) {
                    return getText("manual_export.task_cancelled");
                } else {
                    return getText("manual_export.task_failed",e.getLocalizedMessage());
                }
            }
        };
    }
}
