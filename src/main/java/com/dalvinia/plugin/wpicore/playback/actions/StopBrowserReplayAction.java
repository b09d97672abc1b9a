/*
 * Stop action for a replay running in a real browser, which delegates to StopAction.stopReplaying.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StopBrowserReplayAction extends PlaybackSelectionListenerAction {
    public StopBrowserReplayAction() {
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
        // Enabled only when the browser test case status is viable for something and the app is
        // replaying, paused or thinking. The selection argument is not consulted here.
        AppState state = AppStateMonitor.getInstance().getState();
        return isCurrentRealBrowserSelectionValid() &&
                (state == AppState.REPLAYING || state == AppState.REPLAYING_PAUSED || state == AppState.REPLAYING_THINKING);
    }
}
