/*
 * Navigator action that opens the folder holding a repository file in the desktop's file browser
 * through java.awt.Desktop. It is enabled only when Desktop is supported and the selection holds
 * exactly one resource, which is also a repository resource.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.eclipse.jface.viewers.IStructuredSelection;

public class OpenInFileSystemAction extends NavigatorSelectionListenerAction {

	public OpenInFileSystemAction() {
		super (TextFactory.getText("OpenInFileSystemAction.open_containing_directory"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("folder_open.gif"));
	}

	@Override
	protected boolean updateSelection(final IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}
		return
			Desktop.isDesktopSupported() &&
			getNavigatorSelection().getResources().size() == 1 &&
		    getNavigatorSelection().getSelectedRepositoryResources().size() == 1;
	}

    public void run() {
        for (Repository repo : getNavigatorSelection().getSelectedRepositories()) {
            try {
                // The parent of the repository file is opened, so a repository at /data/site.wpt
                // opens /data.
                Desktop.getDesktop().open(new File(repo.getFilePath()).getParentFile());
            } catch (IOException e) {
                // A failure is only logged, and the loop moves on to any remaining repositories.
                Debug.log.out("OpenInFileSystemAction: unable - ", e);
            }
        }
    }
}
