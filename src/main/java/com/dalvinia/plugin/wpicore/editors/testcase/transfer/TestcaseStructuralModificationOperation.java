/*
 * Performs and reverses one structural change to the editor's root testcase, storing elements
 * taken from an ElementSource into an ElementDestination. On execute, a configured testcase or one
 * with replays triggers a warning dialog whose answers decide whether replays are removed and the
 * configuration reset. Execution is cancelled if the user declines that dialog or the
 * sequential-view dialog some destinations request. run applies the saved choices and stores the
 * elements, and is shared by execute and redo. undo restores replays and the configured flag, then
 * rolls back the destination before restoring the source; after a successful execute the stored
 * elements are selected asynchronously in the URL viewer.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.testcase.ShowSequentialStepsDialog;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.swt.async.AsyncUpdater;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Undoable operation that stores the elements of a source into a destination
 * within a testcase, optionally removing replays and resetting configuration.
 */
class TestcaseStructuralModificationOperation extends AbstractOperation {
    /**
     * Null source, destination or pane is rejected here, so the other methods use these fields
     * without checks.
     */
    public TestcaseStructuralModificationOperation(String label, TestcaseEditorPane pane, ElementSource source, ElementDestination destination) {
        super(label);
        Assert.isNotNull(source);
        _source = source;

        Assert.isNotNull(destination);
        _destination = destination;

        Assert.isNotNull(pane);
        _editor = pane;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        HTTPTestCase roottc = getRootTestcase();
        // The warning appears only when the testcase has something a structural change could
        // invalidate.
        if (roottc.isConfigured() || !roottc.getReplays().isEmpty()) {
            Shell shell = getShell(info);
            if (shell == null) {
                // With no shell the user cannot be asked, so a warning status is returned and run
                // is never reached, leaving the testcase untouched.
                return new Status(Status.WARNING, "com.dalvinia.wpicore", "Testcase modification may invalidate replays; user approval not available.");
            } else {
                TestcaseModificationWarningDialog dialog = new TestcaseModificationWarningDialog(shell, roottc);
                if (dialog.open() != Window.OK) {
                    return Status.CANCEL_STATUS;
                }

                // The answers are kept in fields so that redo, which shows no dialog, repeats the
                // same choices.
                _remove_replays = dialog.getRemoveReplaysSelected();
                _reset_configuration = dialog.getReconfigureTestcaseSelected();
            }
        }

        if (_destination.isSequentialViewRecommended() && !ShowSequentialStepsDialog.isShowingSequentially(_editor)) {
            ShowSequentialStepsDialog dialog = new ShowSequentialStepsDialog(getShell(info), _editor);
            dialog.setBlockOnOpen(true);
            if (dialog.open() != Window.OK) {
                //  the user declined the change to the sequential view that
                //  this destination requires.
                return Status.CANCEL_STATUS;
            }
        }

        // Passing true tells the source this is the first execution; redo passes false.
        IStatus result = run(true);
        if (result.isOK() && _select_destination_on_execute) {
            final Collection<?> selectable = getSelectableDestinationObjects();
            final UrlViewer urlviewer = _editor.getUrlViewer();
            if (!selectable.isEmpty()) {
                // Selection is posted to the UI thread and skipped if the viewer's control has
                // been disposed by then.
                AsyncUpdater.asyncIfNotDisposed(urlviewer.getControl(), new Runnable() {
                    @Override
                    public void run() {
                        urlviewer.select(selectable);
                    }
                });
            }
        }

        return result;
    }

    private static Shell getShell(IAdaptable info) {
        Shell shell = null;
        if (info != null) {
            shell = info.getAdapter(Shell.class);
        }
        return shell;
    }

    /**
     * Each stored element is unwrapped through any number of nested CompositeWrapper layers, so a
     * wrapper around a wrapper around X yields X, the object the viewer can select.
     */
    private Collection<?> getSelectableDestinationObjects() {
        iComposite[] results = _destination.getStoredElements();
        if (results == null || results.length == 0) {
            return Collections.EMPTY_SET;
        }

        List<Object> selectable = new ArrayList<Object>(results.length);
        for (iComposite comp: results) {
            Object obj = comp;
            while (obj instanceof CompositeWrapper) {
                obj = ((CompositeWrapper)obj).getWrappedObject();
            }
            selectable.add(obj);
        }
        return selectable;
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return run(false);
    }

    private IStatus run(boolean firsttime) throws ExecutionException {
        HTTPTestCase roottc = getRootTestcase();

        // The choice fields stay null when no dialog was shown, and Boolean.TRUE.equals treats
        // null as a no.
        if (Boolean.TRUE.equals(_remove_replays)) {
            List<HTTPTestCaseReplay> replays = roottc.getReplays();
            if (replays.isEmpty()) {
                // A null reference tells undo there are no replays to restore.
                _removed_replays = null;
            } else {
                // The copy is held only softly, so under memory pressure it may be collected, and
                // undo then logs that the replays cannot be restored.
                _removed_replays = new SoftReference<List<HTTPTestCaseReplay>>(new ArrayList<HTTPTestCaseReplay>(replays));
                roottc.removeAllReplays();
                _editor.refreshReplays();
            }
        }
        if (Boolean.TRUE.equals(_reset_configuration)) {
            // The previous flag is recorded before clearing it so undo can put it back.
            _old_configuration_state = roottc.isConfigured();
            roottc.setConfigured(false);
        }

        try {
            // A CloneNotSupportedException from the source becomes an ERROR status instead of
            // being thrown.
            _destination.storeElements(_source.getElements(firsttime));
        } catch (CloneNotSupportedException cnse) {
            return new Status(Status.ERROR, "com.dalvinia.wpicore", cnse.getLocalizedMessage(), cnse);
        }
        return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        HTTPTestCase roottc = getRootTestcase();
        // Undo reverses run in the opposite order: replays and configuration first, then
        // destination rollback, then source restore.
        if (_removed_replays != null) {
            List<HTTPTestCaseReplay> replays = _removed_replays.get();
            if (replays != null) {
                roottc.setReplays(replays);
                _editor.refreshReplays();
            }  else {
                Debug.log.out("TestcaseStructuralModificationOperation.undo - unable to restore cleared replays, will attempt to restore testcase structure.");
            }
            // The reference is dropped whether or not the replays came back, so a later undo never
            // restores a stale list.
            _removed_replays = null;
        }

        if (_old_configuration_state != null) {
            roottc.setConfigured(_old_configuration_state.booleanValue());
        }

        // The destination is rolled back before the source restores its elements, mirroring run,
        // which takes elements from the source before storing them.
        _destination.rollback();
        _source.restoreElements();
        return Status.OK_STATUS;
    }

    private HTTPTestCase getRootTestcase() {
        return _editor.getCoreData().testcase;
    }

    public void setSelectDestinationOnExecute(boolean select) {
        _select_destination_on_execute = select;
    }

    private final ElementSource _source;
    private final ElementDestination _destination;
    private final TestcaseEditorPane _editor;

    /**
     * Defaults to true, so callers must opt out of having the stored elements selected after
     * execute.
     */
    private boolean _select_destination_on_execute = true;
    private SoftReference<List<HTTPTestCaseReplay>> _removed_replays;
    /**
     * Null means the warning dialog was never shown; otherwise it holds the user's choice to
     * remove replays.
     */
    private Boolean _remove_replays;
    private Boolean _reset_configuration;
    /**
     * Null unless the configuration was reset, in which case undo restores this value.
     */
    private Boolean _old_configuration_state;
}
