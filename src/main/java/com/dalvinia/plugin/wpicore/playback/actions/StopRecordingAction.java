/*
 * Stop action for an active recording, enabled purely from the application state.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StopRecordingAction extends PlaybackSelectionListenerAction {
    public StopRecordingAction() {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("stop.png"));
    }

    @Override
    public void run() {
        StopAction.stopRecording();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // The selection is ignored; only the RECORDING state enables the action, whatever test
        // case is selected.
        AppState state = AppStateMonitor.getInstance().getState();
        return state == AppState.RECORDING;
    }
    
}
