/*
 * One action class serves cut, copy and delete of the selected steps in a stepped testcase editor,
 * with the Mode enum choosing the label, the shared workbench icon, and whether steps are copied,
 * deleted or both. The instance run first offers copy and cut to WidgetSpecificClipboardActions so
 * a focused widget can take the command. Otherwise it falls back to the static run, which puts
 * cloned steps on the clipboard under the editor's step transfer and deletes them through
 * ModifyStepsOperation. The action is enabled only when at least one step is selected.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.workbench.actions.WidgetSpecificClipboardActions;
import com.dalvinia.realbrowsers.model.steps.Step;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CutStepAction extends SteppedTestcaseSelectionListenerAction
{
    public static enum Mode {
        CUT,
        COPY,
        DELETE;

        public String getText() {
            switch (this) {
            case CUT:
                return TextFactory.getText("Cut");
            case COPY:
                return TextFactory.getText("Copy");
            case DELETE:
                return TextFactory.getText("Delete");
            default:
                throw new IllegalStateException("Unreachable.");
            }                
        }

        /**
         * Returns an image key for one of the icons in org.eclipse.ui.ISharedImages.
         */
        public String getIcon() {
            switch (this) {
            case CUT:
                return "IMG_TOOL_CUT";
            case COPY:
                return "IMG_TOOL_COPY";
            case DELETE:
                return "IMG_TOOL_DELETE";
            default:
                throw new IllegalStateException("Unreachable.");
            }
        }

        /**
         * CUT and COPY both put steps on the clipboard; only DELETE skips it.
         */
        public boolean shouldCopy() {
            return this != DELETE;
        }

        /**
         * CUT and DELETE both remove the steps; COPY leaves the testcase unchanged.
         */
        public boolean shouldDelete() {
            return this != COPY;
        }
    }

    private final Mode _mode;
    
    /**
     * The given name replaces the mode's own text as the label, but the icon still comes from the
     * mode.
     */
    public CutStepAction(String name, Mode mode) {
        super(name);
        _mode = mode;
        ISharedImages sharedImages= PlatformUI.getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(mode.getIcon()));
    }

    public CutStepAction(Mode mode) {
        super(mode.getText());
        _mode = mode;
        ISharedImages sharedImages= PlatformUI.getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(mode.getIcon()));
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        // An empty step list disables all three modes.
        boolean result = getSteppedTestcaseSelection().getSteps().size() > 0;
        return result;
    }

    /**
     * Builds an array the same length as the selection's step list, holding each step's copy()
     * result in the same order; the array, not a list, is what goes onto the clipboard.
     */
    private static Step[] cloneSteps(BrowserTestcaseSelection stepped_testcase_selection) {
        List<Step> steps = stepped_testcase_selection.getSteps();
        Step result[] = new Step[steps.size()];
        for (int i = 0; i < steps.size(); ++i) {
            result[i] = steps.get(i).copy();
        }
        return result;
    }

    @Override
    public void run() {
        // If the focused widget handles the command (commit returns true), the steps are left
        // alone; DELETE never takes this path.
        if (_mode == Mode.COPY && WidgetSpecificClipboardActions.COPY.commit()) {
            return;
        }
        if (_mode == Mode.CUT && WidgetSpecificClipboardActions.CUT.commit()) {
            return;
        }
        run(getSteppedTestcaseSelection(), _mode);
    }

    public static void run(BrowserTestcaseSelection browser_selection, Mode mode) {
        if (mode.shouldCopy()) {
            Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
            // The selection is simplified before cloning, while the deletion below uses the
            // selection as given.
            clipboard.setContents(new Object[]{ cloneSteps(browser_selection.simplify()) }, new Transfer[] {SteppedTestcaseEditor.STEP_TRANSFER});
        }
        if (mode.shouldDelete()) {
            // The mode's localized text becomes the operation's name.
            ModifyStepsOperation.doNow(ModifyStepsOperation.deleteSteps(mode.getText(), browser_selection));
        }
    }
}
