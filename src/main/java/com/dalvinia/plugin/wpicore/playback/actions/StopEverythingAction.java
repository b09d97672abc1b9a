/*
 * Combined stop action that ends any load test, recording and replay in turn. It is enabled
 * whenever at least one of the three single stop actions would be.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class StopEverythingAction extends PlaybackSelectionListenerAction {
    public StopEverythingAction(int size) {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "stop.png"));
    }

    @Override
    public void run() {
        // All three stops are called regardless of which activity is running.
        StopAction.stopLoadTest();
        StopAction.stopRecording();
        StopAction.stopReplaying();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // The non-short-circuit |= evaluates every sub-action; e.g. false, true, false gives true.
        boolean result = false;
        result |= _stop_loadtest.updateSelection(selection);
        result |= _stop_recording.updateSelection(selection);
        result |= _stop_replay.updateSelection(selection);

        return result;
    }

    /**
     * These instances are used only for their enablement checks; their run methods are never
     * called here.
     */
    private StopLoadtestAction _stop_loadtest = new StopLoadtestAction();
    private StopRecordingAction _stop_recording = new StopRecordingAction();
    private StopReplayAction _stop_replay = new StopReplayAction();
}
