/*
 * Adds the step actions to a context menu in three groups divided by separators: insert and edit;
 * cut, copy, paste and delete; breakpoint and current step. Each action is wrapped by the factory
 * passed in before it is added, so the caller's factory decides what the actions are attached to.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.CutStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.EditStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.InsertStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.PasteStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.SetCurrentStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ToggleBreakpointAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * The context menu of the steps of a browser testcase.
 */
public class SteppedTestcaseMenus
{
    public static void fillMenu(IMenuManager menu, ActionContributionItemFactory factory)
    {
        menu.add(factory.wrap(new InsertStepAction()));
        menu.add(factory.wrap(new EditStepAction()));
        menu.add(new Separator());
        // One action class serves cut, copy and delete, with the mode picking which one; paste
        // sits between copy and delete.
        menu.add(factory.wrap(new CutStepAction(CutStepAction.Mode.CUT)));
        menu.add(factory.wrap(new CutStepAction(CutStepAction.Mode.COPY)));
        menu.add(factory.wrap(new PasteStepAction()));
        menu.add(factory.wrap(new CutStepAction(CutStepAction.Mode.DELETE)));
        menu.add(new Separator());
        // The last group holds the breakpoint and current-step actions.
        menu.add(factory.wrap(new ToggleBreakpointAction()));
        menu.add(factory.wrap(new SetCurrentStepAction()));
    }
}
