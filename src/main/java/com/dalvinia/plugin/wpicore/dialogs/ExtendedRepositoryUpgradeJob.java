/*
 * A background Job that converts a WptRepository to the extended format. It optionally backs up
 * the source by moving it to a ".bak" file, then copies the contents into a new
 * ExtendedWptRepository with simple file storage. The new repository is saved at the upgrade file
 * path, the old one is closed without saving, and the new one is opened. Any failure is recorded
 * in a message field, which decides the returned status and which report is shown. Run inside a
 * dialog, the report pops up on the display thread; otherwise the job is kept in the progress view
 * with a report action.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.IProgressConstants;

public class ExtendedRepositoryUpgradeJob extends Job {
    
    /**
     * Constructor.
     * @param repository The repository to upgrade.
     * @param shell A shell to use to display a dialog report about the upgrade (on success), or
     *            why the upgrade failed (on failure).
     * @param save_copy_of_original Whether to keep a backup copy of the original file.
     */
    public ExtendedRepositoryUpgradeJob(WptRepository repository, Shell shell, boolean save_copy_of_original) {
        super(TextFactory.getText("Repository_Conversion_Progress"));
        _repository = repository;
        _shell = shell;
        _create_backup = save_copy_of_original;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        File existing = _repository.getSource();
        
        // The backup moves rather than copies the source, so afterwards the original path no
        // longer holds the file.
        if (_create_backup) {
            try {
                monitor.beginTask(TextFactory.getText("Backing_up_original_file..."), IProgressMonitor.UNKNOWN);
                //create backup first
                FileUtilities.moveDataFile(existing,new File(existing.getParentFile(), existing.getName() + ".bak"));
                monitor.worked(1);
            } catch (IOException e) {
                _failure_message = TextFactory.getText("Unable_to_save_backup_file");
                Debug.log.out("ExtendedRepositoryUpgradeJob.run() = "+_failure_message,e);    
            } 
        }
        
        // A failed backup skips the whole conversion, leaving the original untouched.
        if (_failure_message == null){
            monitor.beginTask(TextFactory.getText("Upgrading_repository_format..."), IProgressMonitor.UNKNOWN);
            //create new repo in memory
            ExtendedWptRepository new_repository = new ExtendedWptRepository(SimpleFileItemStorage.class);
           
            //copy elements from an old repo
            RepositoryTools.copyContents(_repository, new_repository);
            
            // Saving, closing the old repository, recording it as recently closed and opening the
            // new one happen in this order. Any exception among them moves the ".bak" file back
            // over the original path and records a failure.
            try {
                //save in the upgraded format
                new_repository.setSource(ExtendedWptRepository.getUpgradeFile(_repository.getSource()));
                new_repository.save();
                monitor.worked(1);
                //close the old edition
                RepositoryManager.getInstance().closeWithoutSave(_repository);
                RecentlyUsedSupport.justClosed(_repository.getFilePath());
                monitor.worked(1);
                //open the upgraded edition through the RepositoryManager
                RepositoryManager.getInstance().openRepository(new_repository.getSource().toString());
             
                
            } catch (Exception e) {
                // if this throws exception we need to revert the upgrade and restore without modifying anything
                try {
                    //restore a backup
                    FileUtilities.moveDataFile(new File(existing.getParentFile(), existing.getName() + ".bak"),existing);
                } catch (IOException e1) {
                    Debug.log.out("ExtendedRepositoryUpgradeJob.run() - unable to restore backup!!!",e1);
                }
                _failure_message = TextFactory.getText("Unable_to_save_converted_repository");
                Debug.log.out("ExtendedRepositoryUpgradeJob.run() = "+_failure_message,e);    
            }
            monitor.worked(1);
        }
            
        // With a backup the source was already moved away, so deletion only applies when no backup
        // was requested and the upgrade succeeded.
        if (_failure_message == null && ! _create_backup) { //no backup requested, so remove the original file
            existing.delete();
        }
        
        monitor.done();
        // In a dialog the user sees the report at once; otherwise KEEP_PROPERTY leaves the
        // finished job in the progress view, and its action opens the report later.
        if (isModal(this)) {
            showResults();
        } else {
            setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
            setProperty(IProgressConstants.ACTION_PROPERTY, getCompletionAction());
        }

        // Failure returns CANCEL_STATUS rather than an error status, so the platform shows no
        // error of its own and the report dialog carries the reason.
        if (_failure_message == null) {
            return Status.OK_STATUS;
        } else {
            return Status.CANCEL_STATUS;
        }
    }

    /**
     * The returned action reads the failure message when it runs, so it reflects the final outcome
     * even if created early.
     */
    protected Action getCompletionAction() {
        return new Action(TextFactory.getText("Show_Report_Export_Results")) {
            @Override
            public void run() {
                if (_failure_message == null) {
                    MessageDialog.openInformation(_shell,
                                                  TextFactory.getText("ExtendedRepositoryUpgradeJob.success"),
                                                  TextFactory.getText("ExtendedRepositoryUpgradeJob.success_detail"));

                } else {
                    MessageDialog.openError(_shell,
                                            TextFactory.getText("ExtendedRepositoryUpgradeJob.failure"),
                                            TextFactory.getText("ExtendedRepositoryUpgradeJob.failure_detail", new Object[]{_failure_message}));
                }
            }
        };        
    }

    /**
     * A job without the in-dialog property counts as not modal.
     */
    public boolean isModal(Job job) {
        Boolean isModal = (Boolean) job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
        if (isModal == null) {
            return false;
        }
        return isModal;
    }

    protected void showResults() {
        // run executes on a worker thread, so the report dialog is posted to the display thread
        // instead of being opened directly.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                getCompletionAction().run();
            }
        });
    }

    private WptRepository _repository;
    private Shell _shell;
    /**
     * Stays null while every step has succeeded; any non-null value marks the upgrade as failed.
     */
    private String _failure_message = null;
    private boolean _create_backup;
}
