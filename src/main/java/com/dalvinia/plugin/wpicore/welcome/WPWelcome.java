/*
 * Workbench window action that opens the welcome editor. init stores the window, run passes it to
 * launch, and dispose clears it. WPWelcomeEditor.startup also calls launch, which returns true
 * only when the editor was opened.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

public class WPWelcome implements IWorkbenchWindowActionDelegate
{
   public void run(IAction action)
   {
      launch(_window);
   }


   private IWorkbenchWindow _window = null;

   
   public void selectionChanged(IAction action, ISelection selection)
   {
      // not used
   }


   public void dispose()
   {
      _window = null;
   }

   
   public void init(IWorkbenchWindow window)
   {
      _window = window;
   }
   
   
   static boolean launch(IWorkbenchWindow window)
   {
      // A null window, before init or after dispose, yields false without opening anything.
      if (window != null)
      {
         try
         { 
            window.getActivePage().openEditor(new WPWelcomeInput(), WPWelcomeEditor.ID_EDITOR);
            return true;
         }
         catch (PartInitException pie)
         {
            // A failure to create the editor is logged and reported as false rather than thrown to
            // the caller.
            Debug.log.out("WPWelcome.run(IAction): Unable to create part: ", pie);
            return false;
         }
      }

      return false;
   }
}
