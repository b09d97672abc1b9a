/*
 * Stop action for replay of an HTTP test case, which delegates to StopAction.stopReplaying.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StopReplayAction extends PlaybackSelectionListenerAction {
    public StopReplayAction() {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("stop.png"));
    }

    @Override
    public void run() {
        StopAction.stopReplaying();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // Requires a viable HTTP test case selection and one of three replay states. For example,
        // the app is REPLAYING_PAUSED and the selected test case is the one paused, giving
        // CURRENTLY_PAUSED.
        AppState state = AppStateMonitor.getInstance().getState();
        return isCurrentTestcaseSelectionValid() &&
                (state == AppState.REPLAYING || state == AppState.REPLAYING_PAUSED || state == AppState.REPLAYING_THINKING);
    }
}
