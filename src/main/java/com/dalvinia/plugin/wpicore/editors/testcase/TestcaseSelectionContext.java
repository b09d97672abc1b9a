/*
 * Tracks which testcase an editor is currently displaying, either the editor's own testcase from
 * its data or the testcase of a chosen replay, and notifies registered listeners whenever that
 * choice changes. showTestcase and showReplay update the shared pair of fields and then fire the
 * change event. Listeners are kept in one array per priority and called in order of priority
 * number, lowest first. The read-only state and the selection object are derived from the same
 * fields.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;

import org.eclipse.core.runtime.Assert;

public class TestcaseSelectionContext {
    /*
     * if _replay is not null, then _testcase = _replay.getTestcase() else
     * _testcase = core_data.testcase
     */
    private HTTPTestCase _testcase;
    private HTTPTestCaseReplay _replay = null;

    public final TestcaseEditorData core_data;

    /**
     * One inner array per priority level, indexed by the listener's priority, so a listener's
     * priority must be 0 or 1 or the indexing fails.
     */
    private TestcaseChangeListener[][] _listeners = new TestcaseChangeListener[LISTENER_PRIORITY_LAST + 1][0];
    public static final int LISTENER_PRIORITY_DEFAULT = 0;
    public static final int LISTENER_PRIORITY_UI_REACT = 1;
    private static final int LISTENER_PRIORITY_LAST = LISTENER_PRIORITY_UI_REACT;

    public TestcaseSelectionContext(final TestcaseEditorData data) {
        core_data = data;
        // Since _testcase starts null, this fires an initial event (to no listeners yet) unless
        // the data's testcase is null, in which case the early return leaves both fields null.
        showTestcase();
    }

    public HTTPTestCase getDisplayedTestcase() {
        return _testcase;
    }

    public HTTPTestCaseReplay getDisplayedReplay() {
        return _replay;
    }

    public boolean isReplay() {
        return _replay != null;
    }
    
    public void addListener(final TestcaseChangeListener listener) {
        Assert.isNotNull(listener);
        final int priority = listener._priority;

        final TestcaseChangeListener[] updated_listeners_at_priority = ArrayUtils.addTo(_listeners[priority], listener);
        _listeners = ArrayUtils.replaceIndex(_listeners, updated_listeners_at_priority, priority);
    }

    public void removeListener(final TestcaseChangeListener listener) {
        final int priority = listener._priority;

        final TestcaseChangeListener[] updated_listeners_at_priority = ArrayUtils.removeFrom(_listeners[priority], listener);
        // The outer array is reassigned only when removeFrom returns a different array, so
        // removing an absent listener leaves _listeners untouched.
        if (updated_listeners_at_priority != _listeners[priority]) {
            _listeners = ArrayUtils.replaceIndex(_listeners, updated_listeners_at_priority, priority);
        }
    }

    public void showTestcase() {
        // Compared by reference, so re-showing the same testcase fires nothing; clearing _replay
        // below is what leaves replay mode.
        if (_testcase == core_data.testcase) {
            return;
        }

        _testcase = core_data.testcase;
        _replay = null;

        fireTestcaseSelectionChanged();
    }

    public void showReplay(final HTTPTestCaseReplay replay) {
        // Compared by reference; after this check the replay's own testcase becomes the displayed
        // one.
        if (_replay == replay) {
            return;
        }

        _replay = replay;
        _testcase = replay.getTestcase();

        fireTestcaseSelectionChanged();
    }

    private void fireTestcaseSelectionChanged() {
        // Default-priority listeners run before UI_REACT ones because the outer array is walked by
        // index. A RuntimeException from one listener is logged and the loop goes on with the
        // rest.
        for (final TestcaseChangeListener[] plisteners : _listeners) {
            for (final TestcaseChangeListener listener : plisteners) {
                try {
                    listener.testcaseSelectionChanged(this);
                } catch (final RuntimeException re) {
                    Debug.log.out("TestcaseEditorContext.fireTestcaseSelectionChanged() - error dispatching listener: ",
                            re);
                }
            }
        }
    }

    public boolean isReadOnly() {
        // A displayed replay is always read-only; otherwise the repository's write flag decides.
        return (_replay != null) || !core_data.repository.isWriteEnabled();
    }
    
    public TestcaseSelection getSelection() {
        // Uses the editor's own testcase, not the displayed one, together with the current replay,
        // which is null when none is shown.
        return new TestcaseSelection(core_data.repository, core_data.testcase, _replay,
                "com.dalvinia.plugin.wpicore.editor.WPEditor");
    }
    
    public static abstract class TestcaseChangeListener {
        /**
         * Set once at construction and read by addListener and removeListener to pick the array
         * slot.
         */
        final int _priority;

        public TestcaseChangeListener(final int priority) {
            _priority = priority;
        }

        public TestcaseChangeListener() {
            this(LISTENER_PRIORITY_DEFAULT);
        }

        public abstract void testcaseSelectionChanged(TestcaseSelectionContext context);
    }

}
