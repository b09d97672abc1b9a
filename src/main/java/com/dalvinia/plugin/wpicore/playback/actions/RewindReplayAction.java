/*
 * Toolbar action that is enabled only when a test case editor reports a selection whose status is
 * DONE_REPLAYING. Running it shows the editor's test case again through its editing pane.
 * selectionChanged must run first, since it remembers the editor that run then uses.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class RewindReplayAction extends Action implements ISelectionListener {

    /**
     * size selects the icon variant from WPImageCache.
     */
    public RewindReplayAction(int size) {
        super(TextFactory.getText("RewindReplayAction.rewind"));
        setToolTipText(TextFactory.getText("RewindReplayAction.rewind.tooltip"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "rewind.png"));
    }

    @Override
    public void run() {
        // _tc_editor is null until a TestcaseEditor2 selection arrives; run depends on that
        // earlier selection having enabled the action.
        rewind(_tc_editor);
    }

    @Override
    public void selectionChanged( IWorkbenchPart part, ISelection selection ) {
        if (part instanceof TestcaseEditor2 && selection instanceof ISingleTestcaseMultipleElementsSelection) {
            _tc_editor = (TestcaseEditor2) part;
            PlaybackSelectionListenerAction.TestcaseSelectionStatus v = PlaybackSelectionListenerAction.isTestcaseSelectionViable(
                    (ISingleTestcaseMultipleElementsSelection) selection, AppStateMonitor.getInstance().getState() );
            setEnabled(v == PlaybackSelectionListenerAction.TestcaseSelectionStatus.DONE_REPLAYING);
        } else {
            // Other parts or selection types only disable the action; the remembered editor is
            // kept.
            setEnabled(false);
        }
    }


    private TestcaseEditor2 _tc_editor = null;

    public static void rewind(TestcaseEditor2 editor) {
        editor.getEditingPane().getTestcaseSelection().showTestcase();
    }
}
