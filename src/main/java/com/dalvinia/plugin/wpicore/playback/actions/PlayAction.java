/*
 * Starts an interactive replay of the selected HTTP test case from an action whose label, icon,
 * enablement, pacing and replay granularity all come from one InteractivePlayMode. run validates
 * the test case only when the shared Replayer is stopped, configures that singleton and calls the
 * static play, which registers a one-shot ReplayerListener before starting. When the replay stops
 * with a serious error, the listener hands the result to the UI thread, which picks the most
 * important error, opens an error dialog (with an embedded transaction comparison when one can be
 * built) and may show the errors view.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.ExtractionError;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.VUOutOfDataError;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;
import com.dalvinia.plugin.wpicore.playback.ReplayErrorDialog;
import com.dalvinia.plugin.wpicore.playback.ReplayErrorDialogWithComparison;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.SoftwareError;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class PlayAction extends PlaybackSelectionListenerAction {

    /**
     * Supplies this action's label, icon, think time generator, play mode and the app states in
     * which the action is enabled.
     */
    private final InteractivePlayMode _play_mode;

    /**
     * The size only selects the mode's icon; the empty text given to the superclass is replaced at
     * once by the mode's name.
     */
    public PlayAction(int size, InteractivePlayMode playmode) {
        super("");
        setText(playmode.getName());
        setToolTipText(playmode.getName());
        setImageDescriptor(playmode.getImageDescriptor(size));
        _play_mode = playmode;
    }

    @Override
    public void run() {
        // Validation runs only when starting from a stopped replayer; resuming a paused replay
        // skips it and goes straight to reconfiguring and playing.
        if (Replayer.getInstance().isStopped() && (! ReplayStatusCheck.validToReplay(getHTTPTestcaseSelection().getRootTestcase(), getHTTPTestcaseSelection().getRepository())))
            return;
        final Replayer replayer;
        replayer = Replayer.getInstance();
        // The content view is brought forward only on a fresh start, only if the system property
        // asks for it, and only when the view is open in the active page.
        if (replayer.isStopped() &&
            SystemProperties.getInstance().showContentViewDuringReplay()
           ) {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            IViewPart part = page.findView("com.dalvinia.plugin.wpicore.content.ContentView");
            if (part != null)
                page.bringToTop(part);
        }
        // Every call, a resume included, re-applies the test case, interactive mode, play mode and
        // think time generator to the singleton, so the settings of the last pressed action are
        // the ones in place when play is called.
        replayer.setTestcase(getHTTPTestcaseSelection().getRepository(), getHTTPTestcaseSelection().getRootTestcase());
        replayer.setFastMode(false);
        replayer.setReplayMode(ReplayMode.INTERACTIVE);
        replayer.setPlayMode(_play_mode.getReplayMode());
        replayer.setThinkTimeGenerator(_play_mode.getThinkTimeGenerator());
        play();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        if (! super.updateSelection(selection))
            return false;
        return _play_mode.acceptable(AppStateMonitor.getInstance().getState()) &&
               isCurrentTestcaseSelectionValid();
    }
    
    /**
     * Static so other code can start the already configured Replayer; returns true if play
     * returned normally, false after showing an error dialog for an IOException. Each call adds a
     * new listener, added before play is called.
     */
    static public boolean play() { 
        boolean success = false;
        
        try {
            Replayer.getInstance().addReplayerListener(createReplayerListener());
            Replayer.getInstance().play();
            success = true;
        } catch (IOException e) {
            MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                                    TextFactory.getText("StartReplayBaseAction.prepare_replay_error_title"),
                                    TextFactory.getText("StartReplayBaseAction.prepare_replay_error", new Object[] { e.getLocalizedMessage() }));
        }
        return success;
    }
    
    private static ReplayerListener createReplayerListener() {
        return new ReplayerListener() {

                    @Override
                    public void aboutToStartReplay() {}

                    @Override
                    public void replayStarted() {
                    }

                    @Override
                    public void replayStopped() {
                        final Replayer replayer = Replayer.getInstance();
                        // Removing itself first keeps this listener from reacting to later replays
                        // started by another play call.
                        replayer.removeReplayerListener(this);
                        // These references are captured as finals here, so the UI runnable uses
                        // them instead of asking the Replayer again later.
                        final LoadtestResult testresult = replayer.getResult();
                        final HTTPTestCaseReplay replay = replayer.getReplay();
                        final List<Error> error_list = testresult.getErrors();
                        // Without a serious error nothing is shown, even if the list holds
                        // warnings.
                        if (testresult.hasSeriousError()) {
                            // asyncExec queues the dialog work on the SWT UI thread, where dialogs
                            // and views must be created.
                            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(replayer.getRepository(),
                                                    testresult,
                                                    replay,
                                                    error_list,
                                                    findMostImportantError(error_list));
                                    bringErrorsViewToFront(replay);
                                }
                            });
                        }
                    }

                    @Override
                    public void pageCompleted(Object transaction_list) {
                    }

                    @Override
                    public void isThinking(boolean is_thinking) {
                    }

                    @Override
                    public void replayPaused() {
                    }
                    
                };
    }
    
    /**
     * The comparison dialog needs a PlaybackError whose selection yields a comparison input; every
     * other case, including a null error from an empty list, gets the plain ReplayErrorDialog.
     * Both dialogs receive the total error count.
     */
    private static void showErrorDialog(Repository repository, LoadtestResult testresult, HTTPTestCaseReplay replay, List<Error> error_list, Error error) {
        // Only a PlaybackError belongs to a transaction that can be compared.
        ErrorSelection selection = error instanceof PlaybackError ? createSelection((PlaybackError) error, testresult, replay, repository) : null;
        TransactionCompareRegistry.CompareInputWrapper compare = selection == null ? null : TransactionCompareRegistry.createEmbeddedComparison(selection);
        Dialog dialog = null;
        if (dialog == null && compare != null) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            dialog = new ReplayErrorDialogWithComparison(window.getShell(),
                                                         error_list.size(),
                                                         replay,
                                                         compare);
        }
        if (dialog == null) {
            dialog = new ReplayErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                           error_list.size(),
                                           replay);
        }
        AsyncUpdater.getInstance().openDialog(dialog);        
    }

    /**
     * Traces the error's metric set id to the recorded transaction in the result, then that
     * transaction id to the transaction in the replayed test case. Only when both lookups succeed
     * is a ReplayErrorSelection built; otherwise a debug line is logged and a
     * PlaybackErrorSelection wrapping the error is returned.
     */
    private static ErrorSelection createSelection(PlaybackError error, LoadtestResult testresult, HTTPTestCaseReplay replay, Repository repo) {
        HttpTransaction base_txn = testresult.findTransaction(error.getMetricSetId());
        if (base_txn == null) {
            Debug.log.out("StartReplayBaseAction.createSelection() - error on transaction not identified in recording?");
        } else {
            HttpTransaction replay_txn = replay.getTestcase().findTransactionById(base_txn.getTransactionId());
            if (replay_txn != null) {
                return new ReplayErrorSelection(error.getDescription(),
                                                repo,
                                                replay,
                                                replay_txn,
                                                null);
            } else {
                Debug.log.out("StartReplayBaseAction.createSelection() - error on transaction not found in replay?");
            }
        }
        return new PlaybackErrorSelection(repo,
                                          testresult,
                                          null,
                                          error);
    }

    /**
     * The first error is the starting choice; any later VUOutOfDataError, SoftwareError or
     * ExtractionError replaces it, so the last of those wins; otherwise a later non-warning
     * PlaybackError replaces a warning-only choice. Example: [warning PlaybackError A,
     * PlaybackError B, ExtractionError C] goes A, B, C. Two non-warning PlaybackErrors of none of
     * those types keep the first. An empty list returns null.
     */
    private static Error findMostImportantError(List<Error> errors) {
        Error most_important_error = null;
        for (Error error : errors) {
            if (most_important_error == null) {
                most_important_error = error;
            } 
            else {
                if (error instanceof VUOutOfDataError  ||
                    error instanceof SoftwareError     ||
                    error instanceof ExtractionError) 
                {
                    most_important_error = error;
                } 
                else if (most_important_error.isWarningOnly() && !error.isWarningOnly() && error instanceof PlaybackError) {
                    most_important_error = error;
                }
            }
        }

        return most_important_error;
    }

    private static void bringErrorsViewToFront(HTTPTestCaseReplay replay) {
        // The errors view is requested through AsyncUpdater only when the showErrorViewAfterReplay
        // property is set.
        if (SystemProperties.getInstance().showErrorViewAfterReplay()) {
            AsyncUpdater.getInstance().showReplayErrors(replay);
        }
    }
}
