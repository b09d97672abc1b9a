/*
 * Builds a stacked panel that shows one toolbar at a time, chosen from the status
 * PlaybackSelectionListenerAction computes for the latest selection. createControl must run first:
 * it creates the composite, the shared play-multi action and all five child controls, then
 * registers the listeners. A selection listener and an asynchronous app-state listener both call
 * reactToStateChange. That method resolves the selection and stores it in _most_recent_selection,
 * so state changes can re-evaluate it without a new selection event. It then swaps the
 * StackLayout's top control and relays out.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.testcase.LoadTestTestcaseAction;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Test-playback control panel. It provides convenient access to controlling
 * playback of the recorded test case.
 */
public class ReplayControlPanel {

    private Composite _control;
    private StackLayout _layout;

    /**
     * One child per status; the recording control comes from ControlPanels and is only known as a
     * Control.
     */
    private Composite _ready_to_replay_control;
    private Composite _currently_replaying_control;
    private Composite _currently_paused_control;
    private Composite _done_replaying_control;
    private Control _currently_recording_control;

    /**
     * A single instance shared by the ready and paused toolbars.
     */
    private IAction _play_multi_action;

    /**
     * Null until the first selection event; holds the already-resolved selection.
     */
    private ISelection _most_recent_selection;

    public Control createControl(Composite parent, ActionContributionItemFactory factory) {
        _control = new Composite(parent, SWT.NONE);
        _layout = new StackLayout();
        _control.setLayout(_layout);

        // Created before the toolbars because two of them add it.
        _play_multi_action = PlayMultiAction.createPlayMultiAction(factory);

        // The ready toolbar is on top initially; the other children exist but stay hidden until
        // reactToStateChange picks them.
        _layout.topControl = createReadyToReplayControl(_control, factory);
        createReplayingControl(_control, factory);
        createPausedControl(_control, factory);
        createDoneReplayingControl(_control, factory);
        _currently_recording_control = ControlPanels.createRecordingControl(_control, factory);

        // Registered last, since reactToStateChange assigns the child fields and relays out
        // _control, which must already exist.
        registerListeners(factory.getSelectionAttachment());
        return _control;
    }

    private Control createReadyToReplayControl(Composite parent, ActionContributionItemFactory factory) {
        _ready_to_replay_control = new Composite(parent, SWT.NONE);
        _ready_to_replay_control.setLayout(ControlPanels.createLayout());

        ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.WRAP);
        tb.add(factory.wrapWithoutSelection(_play_multi_action));
        tb.add(factory.wrap(new LoadTestTestcaseAction(24)));
        tb.createControl(_ready_to_replay_control)
                .setLayoutData(ControlPanels.createLayoutData());

        return _ready_to_replay_control;
    }

    private Control createPausedControl(Composite parent,
            ActionContributionItemFactory factory) {
        _currently_paused_control = new Composite(parent, SWT.NONE);
        _currently_paused_control.setLayout(ControlPanels.createLayout());

        ToolBarManager tb = new ToolBarManager();
        tb.add(factory.wrapWithoutSelection(_play_multi_action));
        tb.add(factory.wrap(new StopReplayAction()));
        tb.createControl(_currently_paused_control).setLayoutData(ControlPanels.createLayoutData());

        return _currently_paused_control;
    }

    private Control createReplayingControl(Composite parent,
            ActionContributionItemFactory factory) {
        _currently_replaying_control = new Composite(parent, SWT.NONE);
        _currently_replaying_control.setLayout(ControlPanels.createLayout());

        ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.WRAP);
        tb.add(factory.wrap(new PauseReplayAction()));
        tb.add(factory.wrap(new StopReplayAction()));
        tb.createControl(_currently_replaying_control).setLayoutData(
                ControlPanels.createLayoutData());

        return _currently_replaying_control;
    }

    private Control createDoneReplayingControl(Composite parent,
            ActionContributionItemFactory factory) {
        _done_replaying_control = new Composite(parent, SWT.NONE);
        _done_replaying_control.setLayout(ControlPanels.createLayout());

        ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.WRAP);
        // 24 is the icon size passed through to WPImageCache.
        tb.add(factory.wrap(new RewindReplayAction(24)));
        tb.createControl(_done_replaying_control)
                .setLayoutData(ControlPanels.createLayoutData());

        return _done_replaying_control;
    }

    /**
     * The selection is re-resolved on every call, including state changes that pass the stored
     * value back in.
     */
    private void reactToStateChange(ISelection selection) {
        _most_recent_selection = PeltaNorSelections.resolveToSingleTestcase(selection);
        PlaybackSelectionListenerAction.TestcaseSelectionStatus status = PlaybackSelectionListenerAction.isSelectionViable(_most_recent_selection,
                AppStateMonitor.getInstance().getState());

        if (status == PlaybackSelectionListenerAction.TestcaseSelectionStatus.VIABLE_FOR_REPLAY) {
            _layout.topControl = _ready_to_replay_control;
        } else if (status == PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_REPLAYING) {
            _layout.topControl = _currently_replaying_control;
        } else if (status == PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_PAUSED) {
            _layout.topControl = _currently_paused_control;
        } else if (status == PlaybackSelectionListenerAction.TestcaseSelectionStatus.DONE_REPLAYING) {
            _layout.topControl = _done_replaying_control;
        } else if (status == PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_RECORDING) {
            _layout.topControl = _currently_recording_control;
        } else if (status == PlaybackSelectionListenerAction.TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY) {
            _layout.topControl = _ready_to_replay_control;
        }

        // Changing topControl has no visible effect until layout runs; relaying out the parent too
        // lets it adapt to the new child's size.
        _control.layout();
        _control.getParent().layout();
    }

    private void registerListeners(SelectionAttachment selection) {
        selection.attach(new ISelectionListener() {
            @Override
            public void selectionChanged(IWorkbenchPart part, ISelection new_selection) {
                reactToStateChange(new_selection);
            }
        }, _control);

        // State events carry no selection, so the last resolved one is reused to pick the toolbar
        // for the new state.
        AppStateMonitor.getInstance().addAsyncAppStateListener(new AppStateListener() {
            @Override
            public void applicationStateChanged(AppState state) {
                reactToStateChange(_most_recent_selection);
            }
        }, _control);
    }

}
