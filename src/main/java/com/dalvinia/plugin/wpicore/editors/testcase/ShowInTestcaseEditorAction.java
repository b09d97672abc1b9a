/*
 * Opens the root testcase of the current selection in the testcase editor. If the testcase is no
 * longer in its repository's testcase list, the user must accept a restore dialog first. Holding
 * Shift while triggering sends the editor to a second workbench window, which is opened once and
 * reused until it closes. A plain trigger, or a failure to open that window, uses the source
 * part's own window. The action is enabled only for a single-testcase selection with a root
 * testcase, which is what the cast in runWithEvent depends on.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ShowInAction;
import com.dalvinia.plugin.wpicore.dialogs.RestoreTestcaseDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;

public class ShowInTestcaseEditorAction extends ShowInAction
{
   public ShowInTestcaseEditorAction(IWorkbenchPart source_part)
   {
      super(TextFactory.getText("Testcase_Editor"), source_part);
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("testcase.gif"));
   }

   @Override
   public void runWithEvent(Event event)
   {
      IWorkbenchPartSite site = _source_part.getSite();
      // the cast should be safe given the instanceof test in updateSelection
      ISingleTestcaseElementSelection selection
         = (ISingleTestcaseElementSelection)_source_provider.getSelection();
      HTTPTestCase testcase = selection.getRootTestcase();

      // A selection without a root testcase ends the run with nothing shown.
      if(testcase==null)
         return;

      Repository repo = selection.getRepository();
      // The restore dialog is made modal so its result is known before continuing. Cancel abandons
      // the run; any other result goes on to open the editor.
      if(!repo.getTestcaseList().contains(testcase))
      {
         RestoreTestcaseDialog dlg = new RestoreTestcaseDialog(site.getShell(), testcase, repo);
         dlg.setBlockOnOpen(true);
         if(dlg.open()==Window.CANCEL)
            return;
      }
      IWorkbenchWindow window = getTargetWindow(event, selection);
      EditorManager.getInstance().showInTestcaseEditor(window, selection);
   }

   private IWorkbenchWindow getTargetWindow(Event event, ISingleTestcaseElementSelection selection)
   {
      // The event is null when run() is used, so programmatic runs never open a new window.
      if(event!=null && (event.stateMask&SWT.SHIFT)!=0)
      {
         try
         {
            return getNewWindow(selection);
         }
         catch(WorkbenchException we)
         {
            Debug.log.out("ShowInTestcaseEditorAction - error opening editor in new window, will open in " +
                          "existing window instead", we);
            // drop through to return the existing window
         }
      }
      return _source_part.getSite().getWorkbenchWindow();
   }

   private IWorkbenchWindow getNewWindow(ISingleTestcaseElementSelection selection) throws WorkbenchException
   {
      // open a new window only if one is not already being tracked
      if(_new_window==null)
      {
         // The new window is opened with the selected testcase's editor input as its page input,
         // and a page is then opened in it. Only one listener is registered per opened window.
         IWorkbench wb = _source_part.getSite().getWorkbenchWindow().getWorkbench();
         _new_window = wb.openWorkbenchWindow(null,
                 EditorManager.createEditorParameters(selection.getRepository(),
                                                      selection.getITestcase()).getEditorInput());
         _new_window.openPage(null, null);
         wb.addWindowListener(new IWindowListener()
         {
            public void windowOpened(IWorkbenchWindow workbenchWindow) { }
            public void windowDeactivated(IWorkbenchWindow workbenchWindow) { }
            public void windowClosed(IWorkbenchWindow workbenchWindow)
            {
               // if the tracked window was closed, then stop tracking it
               if(workbenchWindow==_new_window)
               {
                  // Clearing the field lets the next Shift trigger open a fresh window. The
                  // listener removes itself so it does not stay registered once tracking ends.
                  _new_window = null;
                  workbenchWindow.getWorkbench().removeWindowListener(this);
               }
            }
            public void windowActivated(IWorkbenchWindow workbenchWindow) { }
         });
      }
      return _new_window;
   }

   @Override
   public void run()
   {
      // Delegates with a null event, which getTargetWindow treats as having no modifier keys.
      runWithEvent(null);
   }

   @Override
   protected void updateSelection(ISelection selection)
   {
      setEnabled(selection instanceof ISingleTestcaseElementSelection
                 && ((ISingleTestcaseElementSelection)selection).getRootTestcase()!=null);
   }

   /**
    * The tracked second window, null while none is open. It is set in getNewWindow and cleared by
    * the close listener.
    */
   IWorkbenchWindow _new_window = null;
}
