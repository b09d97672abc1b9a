/*
 * Wizard with one file-selection page that, on finish, writes the source file of every registered
 * privilege set into one zip archive at the chosen path. performFinish hands the write to the
 * page's runFileOperation, which supplies the chosen file name and uses the task name and error
 * messages defined here.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.wizard.Wizard;

/**
 * Saves all registered licenses to a compressed "zip" archive.
 */
class BackupLicensesWizard extends Wizard {
    
    private FileSelectionPage _selection_page;

    /**
     * Constructs the wizard.
     */
    BackupLicensesWizard() {
        // Lets the wizard dialog show a progress monitor while the backup runs.
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages() {
        _selection_page=new FileSelectionPage("SelectBackup",null);
        _selection_page.configureText("BackupLicensesWizard.select_backup",null,null,null,null);
        _selection_page.suggestFileNameInUserHome(TextFactory.getText("BackupLicensesWizard.select_backup.suggested_file"));
        addPage(_selection_page);
        setWindowTitle(_selection_page.getTitle());
    }

    @Override
    public boolean performFinish() {
        // Finishing succeeds only if runFileOperation returns a non-null file.
        return _selection_page.runFileOperation(new FileProcessingOperation() {
            public File process(String filename) throws IOException {
                // A name without any dot gets .zip appended, so backup becomes backup.zip. A dot
                // anywhere, even in a directory such as my.dir/backup, leaves the name unchanged.
                if (filename.lastIndexOf('.')<0) {filename+=".zip";}
                File target=new File(filename);
                ZipOutputStream out=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target),8192));
                // Deflate level 2 on the 0 to 9 scale, favouring speed over size.
                out.setLevel(2);
                out.setComment(TextFactory.getText("BackupLicensesWizard.zip_comment",new Object[]{new Date()}));
                PrivilegeManager manager=PrivilegeManager.getInstance();
                byte[] buffer=new byte[2048];
                for (int ps=0;ps<manager.getNumberPrivilegeSets();ps++) {
                    PrivilegeSet set=manager.getPrivilegeSet(ps);
                    File source_file=set.getSource().getFile();
                    // Each entry is named after its source file only, so two sets whose files
                    // share a name would make putNextEntry throw a ZipException for a duplicate
                    // entry.
                    out.putNextEntry(new ZipEntry(source_file.getName()));
                    InputStream in=new FileInputStream(source_file);
                    int rd;
                    // Copies in 2048-byte chunks until read returns -1 at end of file.
                    while ((rd=in.read(buffer))>=0) {
                        out.write(buffer,0,rd);
                    }
                    in.close();
                    out.closeEntry();
                }
                out.close();
                return target;
            }
            public String getTaskName() {
                return TextFactory.getText("BackupLicensesWizard.backup_task_name");
            }
            public String getErrorMessage(Exception e) {
                if (e instanceof InterruptedException) {
                    return TextFactory.getText("BackupLicensesWizard.error_backup_task_cancelled");
                } else {
                    return TextFactory.getText("BackupLicensesWizard.error_backup_task_failed",new Object[]{e.getLocalizedMessage()});
                }                
            }
        }) !=null;
    }
}
