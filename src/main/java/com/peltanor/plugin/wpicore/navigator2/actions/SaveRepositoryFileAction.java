/*
 * Navigator action that either saves selected writable repositories in place or, in "save as"
 * mode, writes one selected repository to a file the user chooses. Save as copies the contents
 * into a new WptRepository or ExtendedWptRepository and schedules a save. When that save
 * completes, it closes the old repository without saving, opens the new file and updates the
 * recently-used and currently-used lists. Open editors that listen for renames get the new path as
 * soon as the save is scheduled, without waiting for it to finish.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveCompletionOperation;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SaveRepositoryFileAction extends NavigatorSelectionListenerAction{
	/**
	 * Fixed at construction; true selects the "save as" behaviour for both enabling and run.
	 */
	private boolean _as;
	public SaveRepositoryFileAction(boolean as, int size){
		super(TextFactory.getText(as ? "Save_Repository_As..." : "Save_Repository"));
		_as = as;
		// Only the plain save action gets an id and a definition id; "save as" gets the shared
		// workbench icon instead.
		if(_as){
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVEAS_EDIT));
		}
		else{
			setId("com.peltanor.plugin.wpicore.navigator2.actions.SaveRepositoryFileAction");
			setActionDefinitionId("com.peltanor.plugin.wpicore.navigator2.actions.SaveRepositoryFileAction");
			setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "repository-save.png"));
		}
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection){
		if(!super.updateSelection(selection)){
			return false;
		}
		// Save as needs exactly one selected repository, while plain save needs at least one
		// writable repository.
		if (_as) {
			return getNavigatorSelection().getSelectedRepositories().size() == 1;
		}
		return (getNavigatorSelection().getWritableRepositorySelection().size() > 0);
	}

	@Override
	public void run(){
		Set<WptRepository> repo_selection = getNavigatorSelection().getSelectedRepositories();
		if (_as && (repo_selection.size() == 1)) {
			final WptRepository repository = repo_selection.iterator().next();

			FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);
			fd.setFileName(repository.getShortName());
			fd.setFilterExtensions(new String [] {"*.wpt", "*.wptx"});
			fd.setFilterNames (new String [] {TextFactory.getText("Single-file_Repository"), TextFactory.getText("Extended_Repository")});

			// The dialog starts on the filter that matches the current format: index 1 for an
			// extended repository, index 0 otherwise.
			if (((Object) repository) instanceof ExtendedWptRepository) {
				fd.setFilterIndex(1);
			} else {
				fd.setFilterIndex(0);
			}
			// setOverwrite(true) makes the dialog ask for confirmation before replacing an
			// existing file.
			fd.setOverwrite(true);

			String user_supplied_path = fd.open(); // if the user presses "cancel," this is null
			if (user_supplied_path == null) {
				return;
			}

			// An explicit .wpt or .wptx extension on the path decides the format; otherwise the
			// selected filter decides which extension is added.
			
			boolean is_extended;
			String target_path;
			// An explicit extension wins over the filter, so site.wpt stays a single-file
			// repository even with the .wptx filter. A bare name site with filter index 1 becomes
			// site.wptx and is extended.
			if (user_supplied_path.endsWith(".wpt")) {
				is_extended = false;
				target_path = user_supplied_path;
			} else if (user_supplied_path.endsWith(".wptx")) {
				is_extended = true;
				target_path = user_supplied_path;
			} else if (fd.getFilterIndex() == 0) { // means you selected *.wpt from either combo box or the *.wpt extension
				is_extended = false;
				target_path = user_supplied_path + ".wpt";
			} else { // means you selected *.wptx from either combo box or the *.wptx extension
				is_extended = true;
				target_path = user_supplied_path + ".wptx";
			}

			File new_location = new File(target_path);
			final Repository repository1;

			if (is_extended) {
				repository1 = new ExtendedWptRepository(new_location);
			} else {
				repository1 = new WptRepository(new_location);
			}

			// Contents are copied into the new repository object before the save is scheduled; the
			// original repository stays open until the completion callback runs.
			RepositoryTools.copyContents(repository, repository1);
			RepositoryManager.getInstance().getSaveManager()
				.scheduleSave(RepositorySaveOperation.createSaveOperation(repository1, new File(target_path),
						new RepositorySaveCompletionOperation() {
					@Override
					public void repositorySaved(Repository new_repo) {
						// The order inside the callback matters. The old repository is closed, and
						// justClosed moves its path to the recently-used list. The new file is
						// opened, and justOpened moves its path to the currently-used list.
						RepositoryManager.getInstance().closeWithoutSave(repository);
						RecentlyUsedSupport.justClosed(repository.getFilePath());
						RepositoryManager.getInstance().openWptRepository(new_repo.getSource().getAbsolutePath(),
								NavigatorUtils.getOpenRepositoryListener());
						RecentlyUsedSupport.justOpened(new_repo.getFilePath());
						RefreshManager.getInstance().refreshSoon(); // this will make sure the names are refreshed
					}
				}, null));
			// This runs right after scheduling, outside the callback, so editors get target_path
			// before the save has finished.
			EditorManager.getInstance().doToEachEditor(new EditorManager.DoToEachEditor() {
				@Override
				public void doToEditor(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart part) {
					if(part instanceof INavigatorRenameListener) {
						((INavigatorRenameListener)part).repositoryRenamed(repository, target_path);
					}
				}
			}, true);
		} else {
			// This branch is plain save, and also save as when the selection does not hold exactly
			// one repository. Repositories that are not write-enabled are skipped without notice.
			for(WptRepository repository : repo_selection){
				if(repository.isWriteEnabled()){
					RepositoryManager.getInstance().saveWptRepository(repository);
				}
			}
		}
	}
}
