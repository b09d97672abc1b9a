package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor;
import com.dalvinia.plugin.wpicore.workbench.actions.WidgetSpecificClipboardActions;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.SerializationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.ui.PlatformUI;

/**
 * Inserts steps from the step clipboard transfer at the one selected step.
 */
public class PasteStepAction extends SteppedTestcaseSelectionListenerAction
{
    /**
     * Creates the paste action.
     */
    public PasteStepAction() {
        super(TextFactory.getText("Paste"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("paste.gif"));
    }

    /**
     * Paste necessitates a single selection.
     */
    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }

        // Exactly one step must be selected to serve as the point where pasted steps go.
        return getSteppedTestcaseSelection().getSteps().size() == 1; 
    }

    /**
     * Lets a focused widget handle the paste first; otherwise inserts copies
     * of the steps on the clipboard at the selected step.
     */
    @Override
    public void run() {
        // A widget-specific paste takes priority; when it handles the request, no steps are
        // inserted.
        if (WidgetSpecificClipboardActions.PASTE.commit()) {
            return;
        }

        Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
        Object contents = clipboard.getContents(SteppedTestcaseEditor.STEP_TRANSFER);
        if (contents == null) {
            // Nothing to paste.
            return;
        }
        // The cast requires the transfer contents to be Serializable. CutStepAction puts a Step[]
        // here.
        Object object = SerializationUtils.copy((Serializable)contents);

        // Serialize the single/multiple steps from the clipboard and make copies of them.
        List<Step> insertions;
        // Both a single Step and a Step[] are accepted. Every step is passed through copy() before
        // insertion.
        if (object instanceof Step) {
            // One step on the clipboard.
            insertions = Collections.singletonList(((Step)object).copy());
        } else if (object instanceof Step[]) {
            // Multiple steps on the clipboard.
            insertions = new ArrayList<Step>();
            for (Step step : (Step[])object) {
                insertions.add(step.copy());
            }
        } else {
            // Any other content is logged and nothing is pasted.
            Debug.log.out("PasteStepAction.run() - unexpected object class " + object.getClass().getSimpleName() + ": " + object);
            return;
        }

        ModifyStepsOperation.doNow(ModifyStepsOperation.moveSteps(TextFactory.getText("PasteStepAction.operation_name"), getSteppedTestcaseSelection().withSteps(insertions), getSteppedTestcaseSelection(), 2, false));
    }
}
