/*
 * Implements the Stop action, which ends whatever is running: a recording by either recorder, a
 * replay, or a load test. run hands off to doStop, which calls stopRecording, stopReplaying and
 * stopLoadTest in that order, and each of these checks its own singleton's state first. A replay
 * that loops until stopped, and a load test in status 1 or 2, first ask the user through a modal
 * dialog whether to stop immediately, end naturally, or continue. checkState enables the action in
 * every application state except IDLE, and createAction wraps a new instance with an icon and
 * label for use in the UI.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.jface.ActionDelegateWrapper;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;

public class StopAction extends AppStateAction {

    @Override
    public void run(IAction action) {
        super.run(action);
        // Activities that are not running are left untouched, so one press stops only what is
        // active.
        doStop();
    }

    /**
     * The proxy Recorder and the RealBrowserRecorder are checked independently, so if both report
     * recording, both are stopped.
     */
    public static void stopRecording() {
        System.out.println("DEBUG StopAction.stopRecording: Called from:");
        Thread.dumpStack();
        Recorder recorder = Recorder.getInstance();
        if (recorder.getRecording() ) {
            // The recording flag is cleared first, then the incoming bandwidth limit is reset to
            // unlimited, so throttling applied to the network context does not stay in effect
            // after recording.
            recorder.setRecording(false);
            recorder.getNetworkContext().setIncomingBandwidthLimit(NetworkSpeedSettingManager.UNLIMITED);
            Browser browser = recorder.getBrowser();
            if (browser != null) {
                browser.close(true);
            }
            // Yielding lets other threads run before any pending browser launch is cancelled.
            Thread.yield();
            BrowserLaunchSynchronizer.cancelLastBrowserLaunch();
        }

        RealBrowserRecorder rb_recorder = RealBrowserRecorder.getInstance();
        if (rb_recorder.getRecording()) {
            Browser browser = rb_recorder.getBrowser();
            if (browser != null) {
                browser.close(true);
            }
            // Unlike the proxy branch above, this branch closes the browser before clearing the
            // recording flag.
            rb_recorder.setRecording(false);
            Thread.yield();
            BrowserLaunchSynchronizer.cancelLastBrowserLaunch();
        }
    }

    /**
     * Returns at once if the replayer is already stopped. Otherwise, a replay that loops until
     * stopped is asked about, and any other replay is stopped directly through requestStop.
     */
    public static void stopReplaying() {
        Replayer replayer = Replayer.getInstance();
        if(replayer.isStopped())
            return;
        if( replayer.getVirtualUser().isLoopingUntilStopped() ) {
            // The buttons are indexed 0 immediately, 1 naturally and 2 Continue, and the default
            // button is 1.
            int selected = new MessageDialog(ActiveWindowShellProvider.INSTANCE.getShell(), TextFactory.getText("StopAction.replay.confirm_stop"), null, TextFactory.getText("StopAction.replay.do_you_really_want_to_stop"), MessageDialog.CONFIRM, new String[] {
                    TextFactory.getText("StopAction.immediately"),
                    TextFactory.getText("StopAction.naturally"),
                    TextFactory.getText("Continue")
            }, 1).open();

            // 0 falls through to requestStop. 1 switches the play mode to TESTCASE_BREAK_LOOPS and
            // returns, so the replay keeps running until its loops end. Any other value, such as 2
            // or the code returned when the window is closed, leaves the replay as it is.
            switch(selected) {
            case 0: break; //immediately
            case 1:
                replayer.setPlayMode(PlayMode.TESTCASE_BREAK_LOOPS);
                return;
            default:
                return; //continued or dialog was closed - do nothing
            }
        }
        //if we got here we are stopping immediately or the replay was not looping until stopped
        replayer.requestStop();
    }

    /**
     * In status 1 or 2 the user chooses: 0 calls halt, 1 calls endTest, and any other result
     * leaves the test running. Status 3 is halted without asking, and any other status does
     * nothing.
     */
    public static void stopLoadTest() {
        LoadtestController controller = LoadtestController.getInstance();
        if(controller.getStatus() == 1 ||
           controller.getStatus() == 2 ) {
            MessageDialog md = new MessageDialog(ActiveWindowShellProvider.INSTANCE.getShell(), TextFactory.getText("StopAction.confirm_stop"), null, TextFactory.getText("StopAction.do_you_really_want_to_stop"), MessageDialog.CONFIRM, new String[] {
                            TextFactory.getText("StopAction.immediately"),
                            TextFactory.getText("StopAction.naturally"),
                            TextFactory.getText("Continue")
            }, 1);
            int result = md.open();

            if(result == 0) //immediately
                controller.halt();
            if(result == 1) //naturally
                controller.endTest();
        }
        else if(controller.getStatus() == 3) {
            controller.halt();
        }
    }
    
    /**
     * The order matters for the user: recording stops silently, and only then may the replay and
     * load-test dialogs appear, one after the other.
     */
    public static void doStop() {
        stopRecording();
        stopReplaying();
        stopLoadTest();
    }

	@Override
	public void checkState(AppState state, ISelection selection) {
        // When no action is bound, there is nothing to enable or disable.
        IAction action=getAction();
        if ( action == null ) return;

        //stop is enabled whenever the application is not idle
        action.setEnabled(state != AppState.IDLE);

	}

    /**
     * large_icon picks "stop-large.png" over "stop.png". The StopAction is wrapped in an
     * ActionDelegateWrapper so it can be used as a plain IAction.
     */
    public static IAction createAction(boolean large_icon) {
        ActionDelegateWrapper result=new ActionDelegateWrapper(new StopAction());
        result.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(large_icon ? "stop-large.png" : "stop.png"));
        result.setText(TextFactory.getText("Stop"));
        return result;
    }	
}
