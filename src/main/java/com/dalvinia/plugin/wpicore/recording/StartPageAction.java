/*
 * Toolbar or menu action that makes the running recorder start a new page in the current
 * recording, and it is enabled only while the application is recording.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.playback.actions.AppStateAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StartPageAction extends AppStateAction {
	public StartPageAction(int iconSize) {
		super(TextFactory.getText("Insert_Page_Break"));
		super.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(iconSize, "force-new-page.png"));
	}
	
	@Override
	public void run() {
		Recorder.getInstance().forceNewPage();
	}

	@Override
	public boolean updateSelection(IStructuredSelection selection) {
		// The selection is ignored; the action is enabled only in the RECORDING application state.
		return AppStateMonitor.getInstance().getState() == AppState.RECORDING;
	}
}
