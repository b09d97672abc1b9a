package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Exports a single licence to a file.
 */
class BackupSingleLicenseOperation implements FileProcessingOperation {
    protected final PrivilegeSet _license;
    
    /**
     * Constructs the export operation.
     * @param set the privilege set to export.
     */
    BackupSingleLicenseOperation(PrivilegeSet set) {
        _license=set;
    }
    
    public File process(String filename) throws Exception {
        // ".license" is added only when the whole path contains no dot.
        if (filename.lastIndexOf('.')<0) {filename+=".license";}
        File target=new File(filename);
        export(target);
        return target;
    }
    
    /**
     * Performs the actual file operation.
     * @param target the file to write to.
     * @throws IOException if the file cannot be written for any reason.
     */
    protected void export(File target) throws IOException  {
        // The source is wrapped so getFile yields a local file to copy. Its temporary files are
        // removed after the copy.
        SerializableFile source=new SerializableFile(_license.getSource());
        FileUtilities.copyFile(source.getFile(),target);
        source.cleanupTemporaryFiles();
    }
    
    public String getTaskName() {
        return TextFactory.getText("BackupSingleLicenseOperation.export_task_name");
    }
    public String getErrorMessage(Exception e) {
        if (e instanceof InterruptedException) {
            return TextFactory.getText("BackupSingleLicenseOperation.export_cancelled");
        } else {
            return TextFactory.getText("BackupSingleLicenseOperation.export_error",new Object[]{e.getLocalizedMessage()});
        }
    }
}
