package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.ExtendedRepositoryUpgradeJob;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Checks whether the demo MyRecordings.wpt needs to be copied over, and does nothing if the default repository
 * or the default extended repository already exists. If the demo is copied, a job is scheduled to
 * open the repository and upgrade it.
 */
public class MyRecordingsAutoOpener {
	public static final String DEMO_REPO = "MyRecordings.wpt";

	public static void startAutoOpener() {
		File default_repo_file = new File(RepositoryManager.getInstance().getDefaultRepositoryName());
		File default_extended_repo_file = new File(RepositoryManager.getInstance().getDefaultExtendedRepositoryName());
		
		// Copy the demo only when neither the default nor the default extended repository exists,
		// so an existing repository of either kind is never overwritten.
		if (!default_repo_file.exists() && !default_extended_repo_file.exists()) {
			// Copy in the prepackaged MyRecordings.wpt file from the config folder, and process it
			String path = WpiCore.getDefault().getPath("config/" + DEMO_REPO);
			// If the packaged demo can't be located, nothing is copied and no upgrade job is
			// scheduled.
			if (path == null) {
				Debug.log.out("MyRecordingsAutoOpener.startAutoOpener() - demo repository is missing!");
				return;
			}
			
			try {
				// An IOException here skips the open and the upgrade as well.
				FileUtilities.copyFile(new File(path), default_repo_file);
				
				try {
					WptRepository demo_repo = new WptRepository();
					demo_repo.open(default_repo_file, null);
					
					ExtendedRepositoryUpgradeJob upgrade_job = new ExtendedRepositoryUpgradeJob(demo_repo, ActiveWindowShellProvider.INSTANCE.getShell(), false);
					// The job is not marked as user-initiated, so Eclipse runs it without a
					// progress dialog.
					upgrade_job.setUser(false);
					upgrade_job.schedule();
				} catch (ClassNotFoundException cnfe) {
					Debug.log.out("MyRecordingsAutoOpener.startAutoOpener()", cnfe);
				}
				
			} catch (IOException ioe) {
				Debug.log.out("Couldn't copy the " + DEMO_REPO + " template - ", ioe);
			}
		}
	}
}
