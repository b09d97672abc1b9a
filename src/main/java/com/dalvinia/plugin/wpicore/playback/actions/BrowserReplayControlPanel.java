/*
 * Builds a panel whose StackLayout holds two toolbars: recording controls, and replay controls for
 * multi-browser play, next transaction, stop, pause and load test. The visible toolbar follows the
 * application state: RECORDING shows the recording toolbar, and the listed replay, idle and
 * load-testing states show the replay toolbar. Selection changes and application state changes
 * both lead to reactToStateChange. It caches the selection resolved to a browser selection and
 * requests a relayout. Browser-type choices from the play factory are forwarded to whichever
 * runnable was last given to setBrowserTypeSelectionListener.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.testcase.LoadTestTestcaseAction;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Panel that provides browser playback buttons and recording controls.
 */
public class BrowserReplayControlPanel {

    public Control createControl(Composite parent, ActionContributionItemFactory item_factory){
        _control = new Composite(parent, SWT.NONE);
        _stack  = new StackLayout();
        _control.setLayout(_stack);
        _multi_action_factory = new PlayBrowserMultiActionFactory();
        // Delegates to the listener current at the time of the event.
        _multi_action_factory.setBrowserTypeSelectionListener(new Runnable() {
            @Override
            public void run() {
                _browser_type_selection_listener.run();
            }
        });
        // The multi action has to exist before createReplayControl adds it to the toolbar below.
        _multi_action = _multi_action_factory.createPlayMultiAction(item_factory);
        _recording_control = ControlPanels.createRecordingControl(_control, item_factory );
        // The replay toolbar is shown first, until the first selection or state event switches it.
        _stack.topControl  = createReplayControl(_control, item_factory);
        registerListeners(item_factory.getSelectionAttachment());
        return _control;
    }

    /**
     * Create contents of replay control.
     */
    private Control createReplayControl(Composite parent, ActionContributionItemFactory item_factory){
        _ready_to_replay_control = new Composite(parent, SWT.NONE);
        _ready_to_replay_control.setLayout(createLayout());
        // WRAP lets the buttons flow onto more rows when the panel is narrow; RIGHT places each
        // button's text to the right of its image.
        ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.WRAP | SWT.RIGHT | SWT.HORIZONTAL);
        tb.add(_multi_action);
        tb.add(item_factory.wrap(new PlayBrowserAction(PlayModes.playNextTransaction())));
        tb.add(new Separator());
        tb.add(item_factory.wrap(new StopBrowserReplayAction()));
        tb.add(item_factory.wrap(new PauseBrowserReplayAction()));
        tb.add(new Separator());
        tb.add(item_factory.wrap(new LoadTestTestcaseAction(24)));
        tb.createControl(_ready_to_replay_control).setLayoutData(createLayoutData());
        return _ready_to_replay_control;
    }

    /**
     * Single column, so the toolbar takes the full width of the panel.
     */
    private static Layout createLayout(){
        return new GridLayout(1,false);
    }

    /**
     * Fills horizontally, centres vertically, and takes extra space in both directions.
     */
    private static Object createLayoutData(){
        return new GridData(SWT.FILL, SWT.CENTER, true, true);
    }

    public void setBrowserTypeSelectionListener(Runnable runnable){
        _browser_type_selection_listener = runnable;
    }

    /**
     * The browser specification is tracked by the factory, so this is a pass-through.
     */
    public BrowserSpecification getSelectedBrowserSpecification(){
        return _multi_action_factory.getSelectedBrowserSpecification();
    }

    private void reactToStateChange(ISelection selection){
        // Cached so that state-change events, which carry no selection, can reuse the last one.
        _most_recent_selection = PeltaNorSelections.resolveToBrowser(selection);
        // A state not listed here leaves the current top control in place.
        switch(AppStateMonitor.getInstance().getState()){
            case RECORDING:
                _stack.topControl = _recording_control;
                break;
            case LOADTESTING:
            case IDLE:
            case REPLAYING:
            case REPLAYING_PAUSED:
            case REPLAYING_THINKING:
                _stack.topControl = _ready_to_replay_control;
                break;
        }
        // A StackLayout change shows only after the composite is laid out again, so a relayout is
        // requested here.
        AsyncUpdater.getInstance().layout(_control);
    }

    private void registerListeners(SelectionAttachment selection){
        selection.attach(new ISelectionListener() {
            @Override
            public void selectionChanged(IWorkbenchPart part, ISelection new_selection) {
                reactToStateChange(new_selection);
            }
        }, _control);
        // Passes the cached selection, which stays null if no selection event has arrived yet.
        AppStateMonitor.getInstance().addAsyncAppStateListener(new AppStateListener(){
            @Override
            public void applicationStateChanged(AppState state) {
                reactToStateChange(_most_recent_selection);
            }
        }, _control);
    }

    private Runnable _browser_type_selection_listener;
    /**
     * The last selection resolved to a browser selection; reused by state-change events.
     */
    private BrowserTestcaseSelection _most_recent_selection;
    private Composite _control;
    private StackLayout _stack;
    private Composite _ready_to_replay_control;
    private Control _recording_control;
    private PlayBrowserMultiActionFactory _multi_action_factory;
    private IAction _multi_action;
}
