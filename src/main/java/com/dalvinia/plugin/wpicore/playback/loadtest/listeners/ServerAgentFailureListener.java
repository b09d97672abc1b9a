/*
 * Shows one error dialog when a server-monitor configuration becomes disabled during a load test.
 * A static hook creates one instance per test start and registers it with both the load-test
 * controller and the monitor configuration manager. Process events record the last event type, and
 * a change of type re-arms the warning. The instance removes itself from both sources after it
 * warns, or when an event reports that the test is finished. The message chosen depends on whether
 * the last recorded event type was 2.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Listens for failures in Server Side Monitoring when running load tests and warns the user to correct the problem.
 */
public class ServerAgentFailureListener implements ServerMonitorConfigurationListener, iProcessListener {
    /**
     * Instances are created only through prepareListenerForNewTest(), which also registers them.
     */
    private ServerAgentFailureListener() {}

    public void configurationAdded(ServerMonitorConfiguration config) {}

    public void configurationRemoved(ServerMonitorConfiguration config) {}

    public void configurationStateChanged(ServerMonitorConfiguration config) {
    	// compareAndSet shows the dialog at most once until update() sees a different event type
    	// and clears the flag.
    	if (!config.isEnabled() && _warned.compareAndSet(false, true)) {
    		final String key;
    		// The message key depends only on the last event type recorded by update(); before any
    		// event arrives the stored type is 0, so the not-testing message is used.
    		if (_last_state.get() == 2) {
    			key = "message_no_log";
    		} else {
    			key = "message_not_testing";
    		}
    		// The dialog opens asynchronously in the active workbench window, so this callback
    		// does not wait for the user.
    		WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask() {
    			public void run(IWorkbenchWindow window) {
    				MessageDialog.openError(window.getShell(), TextFactory.getText("ServerAgentFailure.title"), TextFactory.getText("ServerAgentFailure." + key));
    			}
    		});
    		// Unregistering right after the warning means later configuration changes in this test
    		// produce no further dialogs.
    		destroy();
    	}
    }

    public void update(ProcessEvent t) {
    	// getAndSet stores the new type and returns the old one in one step; repeated events of
    	// the same type leave the warned flag as it is.
    	if (_last_state.getAndSet(t.getType()) != t.getType()) {
    		_warned.set(false);
    	}
    	switch (t.getType()) {
    	case 0:
    	case 1:
    		break;
    	case 2:
    	// Keep listening until the test has completely finished
        	if (t.getPercentFinished() < 100) break;
    	// A type 2 event at 100 percent falls through to here, as does any type other than 0, 1 or
    	// 2, so either ends this listener's registration.
    	default:
            destroy();
    	}
    }
    
    private void destroy() {
        LoadtestController.getInstance().removeListener(this);
        ServerMonitorConfigurationManager.INSTANCE.removeListener(this);
	}

	private final AtomicBoolean _warned = new AtomicBoolean(false);
    private final AtomicInteger _last_state = new AtomicInteger(0);

    public static void prepareListenerForNewTest() {
    	ServerAgentFailureListener listener = new ServerAgentFailureListener();
        LoadtestController.getInstance().addListener(listener);
        ServerMonitorConfigurationManager.INSTANCE.addListener(listener);
	}

	/**
	 * Returns a new listener object on each call; each testStarting callback registers a fresh
	 * failure listener, so every test starts with its own warning state.
	 */
	public static LoadTestUIEventNotificationListener createSingletonListener() {
        return new LoadTestUIEventNotificationListener() {
            @Override
            public void testStopped(LoadtestResult lr) {}

            @Override
            public void testStarting(LoadtestResult lr) {
            	prepareListenerForNewTest();
            }

            @Override
            public void testStarted(LoadtestResult lr) {}
        };
    }
}
