/*
 * Lets the user pick a file path and opens a new repository there. A save dialog offers the two
 * repository extensions; cancelling does nothing. The chosen path is canonicalized when possible
 * and passed to RepositoryManager. A file that is not in the extended format is added to the
 * format-upgrade ignore list. The path is always recorded in the recently used list.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class NewRepositoryFileAction extends Action {

    /**
     * size is passed to the image cache to choose which rendering of the icon to use.
     */
    public NewRepositoryFileAction(int size) {
        super(TextFactory.getText("New_Repository..."));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "repository-new.png"));

    }

    public void run() {
        FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);
        // Filter names pair by position with the extensions, and index 0 makes the single-file
        // .wpt filter the default.
        fd.setFilterExtensions(new String[] { "*.wpt", "*.wptx" });
        fd.setFilterNames(new String[] { TextFactory.getText("Single-file_Repository"), TextFactory.getText("Extended_Repository") });
        fd.setFilterIndex(0);
        // With overwrite set, the dialog asks for confirmation before returning the path of an
        // existing file.
        fd.setOverwrite(true);

        String path = fd.open();
        // The dialog returns null when cancelled, and the action then ends with no side effects.
        if (path == null) {
            return;
        }

        File f = new File(path);

        try {
            // If canonicalization fails, the error is logged and the path is used exactly as the
            // dialog returned it.
            f = f.getCanonicalFile();
        } catch (IOException e) {
            Debug.log.out("Can't get the canonical file - ", e);
        }

        RepositoryManager.getInstance().openNewRepository(f);

        // The check runs on the file after the new repository has been opened there.
        if (!ExtendedWptRepository.isExtendedRepository(f)) {
            SystemProperties.getInstance().addRepositoryToFormatUpgradeIgnoreList(f.getPath());
        }

        RecentlyUsedSupport.getCurrentlyUsedInstance().addPath(f.getPath());
    }

}
