/*
 * Sits between an inner post-selection provider and outside listeners. Each post-selection change
 * from the inner provider is converted into a single-testcase element selection, stored, and
 * broadcast to this adapter's own listeners. It also listens to the testcase selection context and
 * re-derives the selection from the inner provider when the displayed replay no longer matches the
 * stored one. Selections pushed in through setSelection go the other way: they may switch the
 * context to their replay or testcase, have error selections replaced, and are then passed to the
 * inner provider.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * A specialized TestcaseElementSelectionAdapter that specifically accepts
 * selection events from an external provider, and notifies its own listeners
 * of the adapted selection events.
 *
 * Implementation aspect: in order to support an arbitrary object in a selection
 * set, any error selection can only be replaced with a TransactionSelection.
 */
public class TestcaseElementSelectionProviderAdapter extends
        TestcaseElementSelectionAdapter implements ISelectionProvider {

    public TestcaseElementSelectionProviderAdapter(
            TestcaseSelectionContext testcaseselection,
            boolean exact_matches,
            boolean promote_empty_to_tc,
            final IPostSelectionProvider provider) {
        super(testcaseselection, exact_matches, promote_empty_to_tc);
        if (provider == null) throw new NullPointerException("provider");

        _inner_selection_provider = provider;
        // Only post-selection events are followed, so the adapted selection changes when the inner
        // viewer's post-selection is reported.
        _inner_selection_provider.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                adaptAndSetSelection(event.getSelection());
            }
        });
        testcaseselection.addListener(new TestcaseSelectionContext.TestcaseChangeListener(1) {
            @Override
            public void testcaseSelectionChanged(
                    TestcaseSelectionContext context) {
                /*
                 * if we have a valid selection then we must have been the one
                 * to generate it... so we ignore the event
                 */
                ISelection selection = TestcaseElementSelectionProviderAdapter.this.getSelection();
                if (selection instanceof ISingleTestcaseMultipleElementsSelection) {
                    ISingleTestcaseMultipleElementsSelection tcselect = (ISingleTestcaseMultipleElementsSelection) selection;
                    // Matching replay identity, including both being null, is taken as a change
                    // this adapter caused, for example through setSelection calling showReplay.
                    if (tcselect.getReplay() == context.getDisplayedReplay()) return;
                }
                /*
                 * otherwise reset the selection - the context has changed and
                 * the selection cannot be correct!
                 */
                TestcaseElementSelectionProviderAdapter.this.initSelection();
            }
        });
        // Seeds the stored selection from the inner provider. The listener array is already
        // initialised but empty at this point, so the resulting fire reaches nobody.
        initSelection();
    }

    void initSelection() {
        adaptAndSetSelection(_inner_selection_provider.getSelection());
    }

    private ISelection _selection;

    private final IPostSelectionProvider _inner_selection_provider;

    @Override
    public ISelection getSelection() {
        return _selection;
    }

    void adaptAndSetSelection(ISelection selection) {
        // Every inner change replaces the stored selection and notifies listeners, even when the
        // new selection equals the old one.
        replaceSelection(convertToElementsSelection(selection));
    }

    private ISelectionChangedListener[] _listeners = new ISelectionChangedListener[0];

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        if (listener == null) throw new NullPointerException("listener");
        _listeners = ArrayUtils.addTo(_listeners, listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        _listeners = ArrayUtils.removeFrom(_listeners, listener);
    }

    private void fireSelectionChanged() {
        SelectionChangedEvent event = new SelectionChangedEvent(this, _selection);
        for (ISelectionChangedListener listener:_listeners) {
            // A listener that throws is logged, and the remaining listeners still receive the
            // event.
            try {
                listener.selectionChanged(event);
            } catch(RuntimeException re) {
                Debug.log.out("TestcaseElementSelectionAdapter.fireSelectionChanged - error dispatching listener:",re);
            }
        }
    }

    protected void replaceSelection(
            ISingleTestcaseMultipleElementsSelection selection) {
        _selection = selection;
        fireSelectionChanged();
    }

    private static ISingleTestcaseElementSelection filterSetSelection(ISingleTestcaseElementSelection selection) {
        /*
         * User attempted to set an 'ErrorSelection' as the element to be
         * selected! This selection is broken - we attempt to fix it.
         */
        if (selection instanceof ErrorSelection) {
            ErrorSelection err = (ErrorSelection)selection;
            // An error selection is rebuilt as a TransactionSelection from the same error, so only
            // transactions can stand in for errors.
            return new TransactionSelection(err);
        }
        return selection;
    }

    private boolean processSetSelection(
            ISingleTestcaseElementSelection selection,
            List<ISingleTestcaseElementSelection> validselections,
            Set<HTTPTestCaseReplay> replays) {
        // Elements of another editor's testcase are logged with a stack trace and left out;
        // returning true marks the set as changed so a filtered composite is built.
        if (selection.getRootTestcase() != _testcase_selection.core_data.testcase) {
            Debug.log
                    .out("TestcaseElementSelectionProviderAdapter - asked to show testcase content for another editor",
                            new Exception());
            return true;
        }
        // A null replay is recorded too and stands for the plain testcase rather than a replay.
        replays.add(selection.getReplay());
        ISingleTestcaseElementSelection filtered = filterSetSelection(selection);
        validselections.add(filtered);
        // True only when the filter replaced the element, telling the caller the composite must be
        // rebuilt.
        return (filtered != selection);
    }

    @Override
    public void setSelection(ISelection selection) {
        if (selection == null) throw new NullPointerException("selection");
        if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {
            List<ISingleTestcaseElementSelection> validselections = new ArrayList<ISingleTestcaseElementSelection>();

            Set<HTTPTestCaseReplay> replays = new HashSet<HTTPTestCaseReplay>();
            boolean changed = false;
            for (ISingleTestcaseElementSelection elementselect : ((IMultipleTestcasesMultipleElementsSelection) selection).getSelectedElements()) {
                changed |= processSetSelection(elementselect,
                        validselections, replays);
            }
            // For example, with three elements of which one comes from another testcase, changed
            // is true and the new composite holds the other two.
            if (changed) selection = toCompositeSelection(validselections);

            switch(replays.size()) {
            case 0: // none of the incoming elements belong to this testcase
                // pass through!
                _selection = selection;
                _inner_selection_provider.setSelection(selection);
                return;
            // After logging this falls through to case 1; the replay shown is simply the first in
            // HashSet iteration order.
            default: Debug.log.out(
                    "TestcaseElementSelectionAdapter - received selections spanning "
                    + replays.size()
                    + " replays - will only show first replay.");
            case 1: // OK!
                break;
            }
            // A null first replay means the elements were of the testcase itself, so the context
            // shows the testcase rather than a replay.
            HTTPTestCaseReplay replay = CollectionUtils.first(replays);
            if (replay!=null) {
                _testcase_selection.showReplay(replay);
            } else {
                _testcase_selection.showTestcase();
            }
        }
        // Non-composite selections skip all filtering and are stored and forwarded as they are;
        // this adapter's own listeners are not fired here.
        _selection = selection;
        _inner_selection_provider.setSelection(selection);
    }
}
