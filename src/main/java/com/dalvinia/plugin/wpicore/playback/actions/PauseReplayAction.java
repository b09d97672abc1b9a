/*
 * Toolbar action that pauses the shared Replayer; it is enabled only while the selected test case
 * is valid and a replay is running or in think time.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An action which pauses the playback of a recording.
 */
public class PauseReplayAction extends PlaybackSelectionListenerAction
{
    public PauseReplayAction()
    {
        super(TextFactory.getText("Pause"));
        setToolTipText(TextFactory.getText("Pause"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("pause.png"));
    }

    @Override
    public void run()
    {
      // The same Replayer singleton is used by every play and pause action.
      Replayer replayer = Replayer.getInstance();
      replayer.pause();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection)
    {
        AppState state = AppStateMonitor.getInstance().getState();
        // REPLAYING_PAUSED is not accepted, so the action disables itself once paused; this check
        // uses the test case selection rather than a real-browser selection.
        return isCurrentTestcaseSelectionValid() && (state == AppState.REPLAYING || state == AppState.REPLAYING_THINKING);
    }
}
