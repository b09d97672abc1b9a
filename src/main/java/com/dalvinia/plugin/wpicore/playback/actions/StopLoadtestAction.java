/*
 * Stop action for a running load test, enabled purely from the application state.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StopLoadtestAction extends PlaybackSelectionListenerAction {
    public StopLoadtestAction() {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("stop.png"));
    }

    @Override
    public void run() {
        StopAction.stopLoadTest();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // The selection is ignored; only the LOADTESTING state enables the action.
        return AppStateMonitor.getInstance().getState() == AppState.LOADTESTING;
    }
    
}
