/*
 * Classifies the current workbench selection for playback actions by narrowing it to an HTTP test
 * case, a real-browser test case, a load profile or a navigator selection. It also maps a test
 * case to a TestcaseSelectionStatus by comparing it with the Replayer and Recorder singletons and
 * the AppStateMonitor state. Subclasses call the instance helpers from updateSelection to decide
 * whether they are enabled. ReplayControlPanel and RewindReplayAction use the static checks
 * directly. The action starts disabled.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.recorder.Recorder;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ITestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;

import org.eclipse.jface.viewers.ISelection;

public class PlaybackSelectionListenerAction extends AppStateAction {
    protected PlaybackSelectionListenerAction(String text) {
        super(text);
        setEnabled(false);
    }

    /**
     * HTTP test case selections win over browser ones, and null comes back when neither kind
     * matches. Each getter call resolves the structured selection again, so the HTTP lookup runs
     * twice when it matches.
     */
    public ITestcaseSelection getTestcaseSelection() {
        if (getHTTPTestcaseSelection() != null) {
            return getHTTPTestcaseSelection();
        } else if (getBrowserTestcaseSelection() != null) {
            return getBrowserTestcaseSelection();
        } else {
            return null;
        }
    }

    public ISingleTestcaseMultipleElementsSelection getHTTPTestcaseSelection() {
        // Whatever resolveSingular yields, only an ISingleTestcaseMultipleElementsSelection is
        // returned; any other type, or null, gives null.
        ISelection s = PeltaNorSelections.resolveSingular(getStructuredSelection());
        if (s instanceof ISingleTestcaseMultipleElementsSelection) {
            return (ISingleTestcaseMultipleElementsSelection) s;
        } else {
            return null;
        }
    }

    public BrowserTestcaseSelection getBrowserTestcaseSelection() {
        ISelection s = PeltaNorSelections.resolveSingular(getStructuredSelection());
        if (s instanceof BrowserTestcaseSelection) {
            return (BrowserTestcaseSelection) s;
        } else {
            return null;
        }
    }

    public LoadProfileSelection getLoadProfileSelection() {
        ISelection s = PeltaNorSelections.resolveSingular(getStructuredSelection());
        if (s instanceof LoadProfileSelection) {
            return (LoadProfileSelection) s;
        } else {
            return null;
        }
    }

    public NavigatorSelection getNavigatorSelection() {
        // Navigator selections are resolved through NavigatorSelection itself, not
        // PeltaNorSelections.
        ISelection s = NavigatorSelection.resolveAsNavigatorSelection(getStructuredSelection());
        if (s instanceof NavigatorSelection) {
            return (NavigatorSelection) s;
        } else {
            return null;
        }
    }

    /**
     * The checks run in order and stop at the first failure, so LPValidation is only reached when
     * a load profile is selected. The application must also be IDLE.
     */
    public boolean isLoadTestSelectionValid() {
        LoadProfileSelection load_profile_selection = getLoadProfileSelection();
        if (load_profile_selection == null) {
            return false;
        }
        if (!new LPValidation().validate(load_profile_selection.getLoadProfile()).isValid()) {
            return false;
        }
        return AppStateMonitor.getInstance().getState() == AppState.IDLE;
    }

    /**
     * Passes the monitor's current state; paused, replaying and recording test cases all count as
     * valid here, which is what the stop actions rely on.
     */
    public boolean isCurrentTestcaseSelectionValid() {
        return isTestcaseSelectionViable(getHTTPTestcaseSelection(),
                AppStateMonitor.getInstance().getState()).isViableForSomething();
    }

    public boolean isCurrentRealBrowserSelectionValid() {
        return isBrowserTestcaseSelectionViable(getBrowserTestcaseSelection(),
                AppStateMonitor.getInstance().getState()).isViableForSomething();
    }

    public enum TestcaseSelectionStatus {
        NOT_VIABLE_FOR_REPLAY,
        VIABLE_FOR_REPLAY,
        CURRENTLY_PAUSED,
        CURRENTLY_REPLAYING,
        CURRENTLY_RECORDING,
        DONE_REPLAYING;

        /**
         * DONE_REPLAYING counts as not viable because it marks a selection that is itself a
         * finished replay, which can only be rewound.
         */
        public boolean isViableForSomething() {
            return this != NOT_VIABLE_FOR_REPLAY && this != DONE_REPLAYING;
        }
    }

    /**
     * The browser type is tested first, so an object implementing both selection types is judged
     * as a browser test case; null matches neither and gives NOT_VIABLE_FOR_REPLAY.
     */
    public static PlaybackSelectionListenerAction.TestcaseSelectionStatus isSelectionViable(ISelection selection, AppState state) {
        if (selection instanceof BrowserTestcaseSelection) {
            return isBrowserTestcaseSelectionViable((BrowserTestcaseSelection) selection, state);
        } else if (selection instanceof ISingleTestcaseMultipleElementsSelection) {
            return isTestcaseSelectionViable((ISingleTestcaseMultipleElementsSelection) selection, state);
        } else {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
        }
    }

    public static PlaybackSelectionListenerAction.TestcaseSelectionStatus isBrowserTestcaseSelectionViable(BrowserTestcaseSelection selection, AppState state) {
        if (selection == null) {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
        }

        // Identity comparison: only the very object held by the Replayer counts. If it is neither
        // paused nor playing/thinking, control falls through to the IDLE check.
        if (selection.getTestcase() == Replayer.getInstance().getTestcase()) {
            if (Replayer.getInstance().isPaused()) {
                return PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_PAUSED;
            } else if (Replayer.getInstance().isPlaying()
                    || Replayer.getInstance().isThinking()) {
                return PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_REPLAYING;
            }
        }

        // The state is read from AppStateMonitor at call time.
        if (AppStateMonitor.getInstance().getState() == AppState.IDLE) {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.VIABLE_FOR_REPLAY;
        }

        return PlaybackSelectionListenerAction.TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
    }


    public static PlaybackSelectionListenerAction.TestcaseSelectionStatus isTestcaseSelectionViable(ISingleTestcaseMultipleElementsSelection selection, AppState state) {
        if (selection == null) {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
        }

        // Compares the selection's root-or-replay test case by identity with the Replayer's replay
        // test case, so an active replay is reported before any other rule.
        if (selection.getRootOrReplayTestcase() == Replayer.getInstance().getReplayTestcase()) {
            if (Replayer.getInstance().isPaused()) {
                return PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_PAUSED;
            } else if (Replayer.getInstance().isPlaying() || Replayer.getInstance().isThinking()) {
                return PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_REPLAYING;
            }
        }

        // A replay result that is not currently running is DONE_REPLAYING, decided before the
        // repository write check.
        if (selection.isReplay()) {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.DONE_REPLAYING;
        }

        // Because this comes before the recording check, a read-only test case never reports
        // CURRENTLY_RECORDING.
        if (!selection.getRepository().isWriteEnabled()) {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
        }

        if (selection.getRootTestcase() == Recorder.getInstance().getCurrentTestcase()) {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.CURRENTLY_RECORDING;
        }

        // Example: state IDLE, writable repository, not a replay, not being replayed or recorded
        // gives VIABLE_FOR_REPLAY; the same selection while another test case records gives
        // NOT_VIABLE_FOR_REPLAY.
        if (state == AppState.IDLE && !selection.isReplay()) {
            return PlaybackSelectionListenerAction.TestcaseSelectionStatus.VIABLE_FOR_REPLAY;
        }

        return PlaybackSelectionListenerAction.TestcaseSelectionStatus.NOT_VIABLE_FOR_REPLAY;
    }

}
