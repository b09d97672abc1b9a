/*
 * Base for actions whose enabled state depends on both the selection and the application state.
 * The constructor registers a listener with AppStateMonitor that holds the action only weakly. On
 * each state change the listener posts to the UI thread, which re-runs updateSelection on the
 * current selection and enables the action to match. After the action has been garbage-collected,
 * the next event removes the listener.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;

import java.lang.ref.WeakReference;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Adapts AppStateListener to BaseSelectionListenerAction.
 */
public abstract class AppStateAction extends BaseSelectionListenerAction implements AppStateListener {

    protected AppStateAction(String text) {
        super(text);
        AppStateMonitor.getInstance().addAppStateListener(new AppStateActionListener(this));
    }

    @Override
    public void applicationStateChanged(AppState state) {
        // Subclasses only implement updateSelection; state changes reuse it to recompute
        // enablement.
        super.setEnabled(updateSelection(getStructuredSelection()));
    }

    /**
     * Changes App State change events to asynchronous events sent to AppState
     * actions.  Weak references are used to avoid maintaining references
     * to UI classes (such as PlaybackActions).
     */
    private static final class AppStateActionListener implements AppStateListener{

        public AppStateActionListener(AppStateAction action) {
            _action = new WeakReference<AppStateAction>(action);
        }

        @Override
        public void applicationStateChanged(final AppState state) {
            // The local strong reference keeps the action alive until the posted runnable has run.
            final AppStateAction action = _action.get();
            if(action == null) {
                // The listener is removed only when an event arrives after the action is gone, not
                // at the moment of collection.
                AppStateMonitor.getInstance().removeAppStateListener(this);
            } else {
                // asyncExec runs the update on the display thread, whatever thread fired the state
                // change.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
                    @Override public void run() {
                        action.applicationStateChanged(state);
                    }
                });
            }
        }

        private final WeakReference<AppStateAction> _action;
    }

}
