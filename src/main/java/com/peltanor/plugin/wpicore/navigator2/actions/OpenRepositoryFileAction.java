/*
 * Action that opens repository files. With no path it prompts for one or more .wpt or .wptx files;
 * with a path, as built for the recently-used menus, it opens only that file. run passes each path
 * that is not already open to RepositoryManager together with the navigator's open listener.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class OpenRepositoryFileAction extends Action {
	private final String ID = "com.peltanor.plugin.wpicore.navigator2.actions.OpenRepositoryFileAction";
	private String _filepath;

	/**
	 * This constructor has no path, so running it shows the file dialog. Only this constructor
	 * sets the id and the action definition id.
	 */
	public OpenRepositoryFileAction(final int size) {
		this(null, false, size);
		setId(ID);
		setActionDefinitionId(ID);
	}

	/**
	 * With a path and short_description, the text is the file name and the tooltip is the full
	 * path. With a path and no short_description, the text is the full path and no image is set.
	 * The size argument is used only when the path is null.
	 */
	OpenRepositoryFileAction(final String filepath, final boolean short_description, final int size) {

		_filepath = filepath;

		if (_filepath == null) {
			setText(TextFactory.getText("Open_Repository..."));
			setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "repository-open.png"));
		} else if (short_description) {
			setText(new File(_filepath).getName());
			setToolTipText(_filepath);
			setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		} else {
			setText(_filepath);
		}
	}

	public String getFilePath(){
		return _filepath;
	}

	private String[] getFileNames(){
		if (_filepath != null) {
			return new String[] {_filepath};
		}
		// SWT.MULTI lets the user pick several repositories in one dialog.
		FileDialog         fd = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.OPEN|SWT.MULTI);
		fd.setFilterExtensions(new String [] {"*.wpt;*.wptx"}); //Windows wild cards
		fd.setFilterNames (new String [] {TextFactory.getText("Web_Performance_Repository")});
		fd.open();
		String[] result = fd.getFileNames();
		// Make the results absolute
		for (int i = 0; i < result.length; i++) {
			// The dialog returns bare names relative to its filter path, so the two are joined.
			// For example, filter path /data and name a.wpt give /data/a.wpt.
			result[i] = fd.getFilterPath() + System.getProperty("file.separator") + result[i];
			try {
				// The canonical form resolves relative parts and links before isRepositoryOpen
				// compares paths; if that fails, the joined path is kept.
				result[i] = new File(result[i]).getCanonicalFile().toString();
			} catch (IOException e) {
				Debug.log.out("Can't get the canonical file - ", e);
			}
		}
		return result;
	}

    public void run () {
        for (String filepath : getFileNames()){
			if (!RepositoryManager.getInstance().isRepositoryOpen(filepath)) {
				RepositoryManager.getInstance().openWptRepository(filepath, NavigatorUtils.getOpenRepositoryListener());
			}
        }
    }
}
