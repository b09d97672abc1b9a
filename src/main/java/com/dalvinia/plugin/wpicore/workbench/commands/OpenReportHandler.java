/*
 * Decides whether the Open Report command is enabled and, when it runs, opens one report editor
 * for each selected testcase, load profile or load test result. setEnabled reads the current
 * selection from the subclass through getSelection and rebuilds _valid_input. execute then opens
 * exactly what that pass collected, so the enablement pass must run before execute. Selections are
 * unpacked recursively, and a single unsupported element disables the whole command. The static
 * activate methods register a window-scoped or a part-site-scoped subclass for the same command
 * id.
 */
package com.dalvinia.plugin.wpicore.workbench.commands;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.MultiPartInitException;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

public abstract class OpenReportHandler extends AbstractHandler
{
  public static final String COMMAND_ID = "com.dalvinia.plugin.wpicore.workbench.commands.OpenReport";


  /**
   * Registers a WindowScopedOpenReportHandler built on the given window with that window's handler
   * service.
   */
  public static IHandlerActivation activateForWindow(IWorkbenchWindow window) {
    IHandlerService service = window.getService(IHandlerService.class);

    return service.activateHandler(COMMAND_ID, new WindowScopedOpenReportHandler(window));
  }


  /**
   * Works like activateForWindow, but the handler is built on the part's site and registered with
   * the site's handler service.
   */
  public static IHandlerActivation activateForPart(IWorkbenchPart part) {
    IWorkbenchPartSite site = part.getSite();
    IHandlerService service = site.getService(IHandlerService.class);

    return service.activateHandler(COMMAND_ID, new SiteScopedOpenReportHandler(site));
  }


  /**
   * Holds the reports to open: processSelection fills it and execute reads it. Insertion order
   * follows the selection, and ReportSelection equality drops a second request for the same editor
   * id and input.
   */
  private final Set<ReportSelection> _valid_input = new LinkedHashSet<ReportSelection>();


  protected abstract IWorkbenchPage getPage();


  protected abstract ISelection getSelection();


  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // The set size fixes the array lengths, and editors is then reused as the write index for the
    // parallel input and id arrays.
    int editors = _valid_input.size();
    IEditorInput[] input = new IEditorInput[editors];
    String[] editor_ids = new String[editors];

    editors = 0;
    for (ReportSelection selection : _valid_input) {
      input[editors] = selection._input;
      editor_ids[editors] = selection._editor_id;

      editors++;
    }

    try {
      // All reports open in one call. With MATCH_ID | MATCH_INPUT, an editor already open with the
      // same id and an equal input is activated instead of being opened a second time.
      getPage().openEditors(input, editor_ids, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
    } catch (MultiPartInitException mpie) {
      // The failure is logged and then rethrown as an ExecutionException so the command framework
      // sees it.
      Debug.log.out("OpenReportHandler - error opening reports:", mpie);
      throw new ExecutionException(mpie.getLocalizedMessage(), mpie);
    }

    return null;
  }


  @Override
  public void setEnabled(Object context) {
    // The context argument is ignored, and enablement is recomputed from the subclass's current
    // selection.
    processSelection(getSelection());
  }


  protected void processSelection(ISelection selection) {
    _valid_input.clear();

    // A false result means some element has no report, so the partial set is cleared and execute
    // cannot open a subset. A valid but empty selection, such as a navigator selection with no
    // resources, also leaves the command disabled.
    boolean valid = addSelection(selection);

    if (!valid)
      _valid_input.clear();
    else
      valid &= !_valid_input.isEmpty();

    setBaseEnabled(valid);
  }


  private boolean addSelection(ISelection selection) {
    // Branch order matters: an object that implements more than one of these types takes the first
    // matching branch.
    if (selection instanceof ISingleTestcaseMultipleElementsSelection) {
      // A testcase selection without a root testcase has no name for the report, so the whole
      // selection is rejected.
      if (((ISingleTestcaseMultipleElementsSelection)selection).getRootTestcase() == null)
        return false;

      _valid_input.add(new ReportSelection((ISingleTestcaseMultipleElementsSelection)selection));
    } else if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {
      // Each element goes back through addSelection, so it counts only if it matches one of the
      // handled types, and the first failure aborts the loop.
      for (ISingleTestcaseElementSelection tes : ((IMultipleTestcasesMultipleElementsSelection)selection).getSelectedElements()) {
        if (!addSelection(tes))
          return false;
      }
    } else if (selection instanceof NavigatorSelection) {
      // Navigator resources are unwrapped to their own selections and checked in the same way.
      for (NavigatorResource resource : ((NavigatorSelection)selection).getResources()) {
        if (!addSelection(resource.getSelection()))
          return false;
      }
    } else if (selection instanceof LoadProfileSelection) {
      _valid_input.add(new ReportSelection((LoadProfileSelection)selection));
    } else if (selection instanceof ResultsSelection) {
      _valid_input.add(new ReportSelection((ResultsSelection)selection));
    } else
      return false;

    return true;
  }




  /**
   * Pairs an editor input with the id of the editor that shows it, and each constructor picks the
   * input type and id for one kind of selection.
   */
  private static final class ReportSelection
  {
    final IEditorInput _input;
    final String _editor_id;


    ReportSelection(ISingleTestcaseMultipleElementsSelection selection) {
      // Stays null when the selection has no replay, so the input then carries only the repository
      // path and the root testcase name.
      String replayname = null;
      HTTPTestCaseReplay replay = selection.getReplay();
      if (replay != null)
        replayname = replay.getTestcase().getName();

      _input = new TestcaseReportEditorInput(selection.getRepository().getFilePath(),
                                             selection.getRootTestcase().getName(),
                                             replayname);
      _editor_id = "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor";
    }


    ReportSelection(LoadProfileSelection selection) {
      _input = new BaselineReportEditorInput(selection.getRepository().getFilePath(),
                                             selection.getLoadProfile().getName());

      _editor_id = "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor";
    }


    ReportSelection(ResultsSelection selection) {
      _input = new LoadTestReportEditorInput(selection.getRepository().getFilePath(),
                                             selection.getResult().getName(),
                                             selection.getResult().getMetadata());
      _editor_id = "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor";
    }


    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ReportSelection))
        return false;

      ReportSelection that = (ReportSelection)obj;

      // Two requests are equal when both the editor id and the input are equal, which lets the
      // LinkedHashSet merge duplicates. hashCode combines the same two fields so that it stays
      // consistent with equals.
      return _editor_id.equals(that._editor_id) && _input.equals(that._input);
    }


    @Override
    public int hashCode() {
      return _editor_id.hashCode() ^ _input.hashCode();
    }
  }
}
