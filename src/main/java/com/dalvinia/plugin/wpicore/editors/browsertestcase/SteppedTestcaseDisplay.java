/*
 * Builds the body of the testcase editor as a one-column grid, with the replay panel above the
 * step list, and listens to the shared Replayer for as long as the display lives. Start, pause and
 * stop events set off a refresh of the replayed step that schedules itself again every half second
 * while the Replayer still holds this testcase and is not stopped. A stop also opens the Errors
 * view when this testcase's replay ended with a serious error and the user setting allows it.
 * dispose must be called to unregister the listener.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.playback.actions.BrowserReplayControlPanel;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The body of the browser testcase editor: the replay controls (play in a chosen browser) above
 * the step list with its step detail. While this testcase replays, the step being played is
 * followed.
 */
public class SteppedTestcaseDisplay
{
    public SteppedTestcaseDisplay(Composite parent, Repository repository, SteppedTestcase testcase, SteppedTestcaseEditor editor)
    {
        _context = new StepDisplayContext(editor, repository, testcase);
        _control = new Composite(parent, SWT.NONE);
        _control.setLayout(new GridLayout(1, false));
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        // Actions created by this factory are attached to the editor's selection.
        factory.setSelectionAttachment(SelectionAttachment.attachedTo(editor));
        _controls = new BrowserReplayControlPanel();
        // Choosing another browser changes the editor's selection, because getBrowserSelection
        // includes the chosen browser.
        _controls.setBrowserTypeSelectionListener(() -> editor.notifySelectionChanged());
        _controls.createControl(_control, factory).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        _list = new CompactStepListDisplay(_context);
        _list.createControl(_control);
        _list.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Registered last, once the list it refreshes exists; dispose removes it again.
        Replayer.getInstance().addReplayerListener(_replay_listener);
    }

    public Control getControl()
    {
        return _control;
    }

    /** The browser chosen to replay in, or null when none is. */
    public BrowserSpecification getBrowserSpecification()
    {
        return _controls.getSelectedBrowserSpecification();
    }

    /** The selected steps, with the chosen browser. */
    public BrowserTestcaseSelection getBrowserSelection()
    {
        BrowserTestcaseSelection steps = _list.getSelection();
        // Only the steps of the list's selection are kept; the browser, testcase and repository
        // come from this display.
        return BrowserTestcaseSelection.createSteppedTestcaseSelection(steps.getSteps(), getBrowserSpecification(), _context.getTestcase(), _context.getRepository());
    }

    public void dispose()
    {
        // Unregisters first, so the shared Replayer stops calling back into this display.
        Replayer.getInstance().removeReplayerListener(_replay_listener);
        if (!_control.isDisposed())
            _control.dispose();
    }

    /** Shows the step being replayed, again every half second while this testcase plays. */
    private void followReplay()
    {
        AsyncUpdater.asyncIfNotDisposed(_control, () ->
        {
            _list.updateReplayStep();
            // Schedules itself again only while this testcase is the one the Replayer holds and it
            // is not stopped; after a stop, the step is refreshed once more and the polling ends.
            if (Replayer.getInstance().getTestcase() == _context.getTestcase() && !Replayer.getInstance().isStopped())
                _control.getDisplay().timerExec(FOLLOW_MILLIS, () ->
                {
                    // The timer can fire after the editor has closed, so the control is checked
                    // again before the next refresh.
                    if (!_control.isDisposed())
                        followReplay();
                });
        });
    }

    /** Brings the Errors view to the front on the errors of this testcase's replay, as after an HTTP replay. */
    private void showReplayErrors()
    {
        final LoadtestResult result = Replayer.getInstance().getResult();
        // Nothing is shown for the replay of another testcase, for a replay with no result or no
        // serious error, or when the setting turns it off.
        if (Replayer.getInstance().getTestcase() != _context.getTestcase() || result == null || !result.hasSeriousError()
            || !SystemProperties.getInstance().showErrorViewAfterReplay())
            return;
        AsyncUpdater.asyncIfNotDisposed(_control, () ->
        {
            try
            {
                // Runs asynchronously on the control's display; a failure to open the view is only
                // logged.
                ErrorView view = (ErrorView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ErrorView.ID);
                // Hands the result to the view as if it had been selected, tagged with this
                // editor's ID as its source.
                view.selectionChanged(null, new ResultsSelection(result, _context.getRepository(), SteppedTestcaseEditor.ID));
            }
            catch (PartInitException e)
            {
                Debug.log.out("SteppedTestcaseDisplay.showReplayErrors()", e);
            }
        });
    }

    private final ReplayerListener _replay_listener = new ReplayerListener()
    {
        @Override public void aboutToStartReplay() { }
        @Override public void replayStarted() { followReplay(); }
        @Override public void replayPaused() { followReplay(); }
        // A stop refreshes the step one last time and then checks for errors to show.
        @Override public void replayStopped() { followReplay(); showReplayErrors(); }
        @Override public void pageCompleted(Object page_id) { }
        @Override public void isThinking(boolean thinking) { }
    };

    private static final int FOLLOW_MILLIS = 500;
    private final StepDisplayContext _context;
    private final Composite _control;
    private final BrowserReplayControlPanel _controls;
    private final CompactStepListDisplay _list;
}
