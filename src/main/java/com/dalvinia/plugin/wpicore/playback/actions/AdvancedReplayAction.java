/*
 * Opens the replay options dialog for the selected test case and starts a replay according to the
 * answers. It is enabled only when the app is idle and the selection resolves to a single test
 * case. When the user accepts, the network speed and think-time generator are applied to the
 * shared Replayer first. A replay of the whole repository, or any scheduled run, goes through a
 * TestcaseGroup and StartMultipleReplayCommand. An immediate single test case goes straight to the
 * Replayer and PlayAction.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.playback.ScheduledCommandDialog;
import com.dalvinia.plugin.wpicore.playback.StartMultipleReplayCommand;
import com.dalvinia.plugin.wpicore.playback.StartReplayDialog;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class AdvancedReplayAction extends AppStateAction {
  public AdvancedReplayAction()
  {
    super(TextFactory.getText("AdvancedReplayAction.name"));
  }
  
  @Override
  public boolean updateSelection(IStructuredSelection selection) {
    if (!super.updateSelection(selection))return false;
    // This is also re-evaluated on every application state change through AppStateAction, so the
    // action turns off once a replay leaves the IDLE state.
    return AppStateMonitor.getInstance().getState() == AppState.IDLE && PeltaNorSelections.resolveSingular(super.getStructuredSelection()) instanceof ISingleTestcaseMultipleElementsSelection;
  }

  @Override
  public void run() {
    // The cast matches the instanceof check in updateSelection, which controls when the action can
    // run.
    ISingleTestcaseMultipleElementsSelection selection = (ISingleTestcaseMultipleElementsSelection) PeltaNorSelections.resolveSingular(super.getStructuredSelection());
    StartReplayDialog dialog = new StartReplayDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), selection);
    // JFace dialogs block on open by default, so the answers below are read after the dialog has
    // closed.
    dialog.open();
    if (dialog.isAccepted()) {
      Replayer.getInstance().setNetworkSpeed(dialog.getSelectedNetworkSpeed());
      Replayer.getInstance().setThinkTimeGenerator(dialog.getSelectedTTG());
      // A scheduled single test case also takes this path; the group then holds just that one test
      // case.
      if (dialog.isAllTestcases() || dialog.isScheduleExecution()) {
        TestcaseGroup group = new TestcaseGroup();
        // getTestcase returns null in the all-test-cases case, so the whole repository is added
        // instead of a single item.
        if (dialog.isAllTestcases())
          group.addAllTestcases(dialog.getRepository(), TestcaseGroupItem.GroupType.ALL);
        else
          group.addTestcase(dialog.getRepository(), dialog.getTestcase());
        StartMultipleReplayCommand command = new StartMultipleReplayCommand(group, dialog.isExhaustDatasets(),
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        // When scheduled, the schedule dialog takes the command and runs it later; otherwise it
        // runs at once.
        if (dialog.isScheduleExecution()) {
          ScheduledCommandDialog schedule_dialog = new ScheduledCommandDialog(
              PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), command);
          schedule_dialog.open();
        } else
          command.run(false);
      } else {
        Replayer.getInstance().setTestcase(dialog.getRepository(), dialog.getTestcase());
        PlayAction.play();
      }
    }
  }
  
}
