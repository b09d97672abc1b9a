package com.dalvinia.plugin.wpicore.workbench.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Base for workbench actions. It tracks window selection and application state, and re-checks
 * enablement whenever the state changes.
 */
public abstract class BaseAction extends Action implements IWorkbenchWindowActionDelegate, ISelectionListener, AppStateListener
{

   /**
    * The workbench window whose selection service this action listens to.
    */
   public IWorkbenchWindow _window = null;
   public ISelection _selection = null;


   public BaseAction()
   {
      super();
      // This constructor does not attach to a selection service. That happens later, in init.
      AppStateMonitor.getInstance().addAppStateListener(this);
   }


   
   /**
    * Attaches to the active window only if both a workbench and an active window exist. Otherwise
    * _window stays null until init is called.
    */
   public BaseAction(String text, int as)
   {
      super(text, as);

      // Attach to the workbench selection events
      if (org.eclipse.ui.internal.Workbench.getInstance() != null &&
          org.eclipse.ui.internal.Workbench.getInstance().getActiveWorkbenchWindow() != null)
      {
         _window = org.eclipse.ui.internal.Workbench.getInstance().getActiveWorkbenchWindow();
         _window.getSelectionService().addSelectionListener(this);
      }

      // dispose must undo this registration, or the monitor keeps calling this action.
      AppStateMonitor.getInstance().addAppStateListener(this);
   }

   /**
    * Called by the workbench to notify the class that we are no longer being used
    */
   public void dispose()
   {
      // Remove ourselves from the selection service
      if (_window != null && _window.getSelectionService() != null)
      {
         // Skipped when no window was ever attached.
         _window.getSelectionService().removeSelectionListener(this);
      }

      // Remove our listener from the application state monitor
      AppStateMonitor.getInstance().removeAppStateListener(this);
   }

   /**
    * Method required by the IWorkbenchWindowActionDelegate interface
    */
   public void init(IWorkbenchWindow window)
   {
      // Store the window
      _window = window;

      // Add ourselves to the window's selection service
      window.getSelectionService().addSelectionListener(this);
   }

   ///////////////////////////////////////////////////////////
   // Methods to be Overriden by sub-classes
   ///////////////////////////////////////////////////////////

   /**
    * Method which gets called when an action is done
    * @param act The current action
    */
   public abstract void run(IAction act);

   /**
    * Method called when the selection is changed
    */
   public abstract void selectionChanged(IAction action, ISelection selection);



   /**
    * Static method to determine whether or not the plugin is busy.
    * If the plugin is busy, the menus should be disabled.
    * @return TRUE if the plugin is NOT busy, FALSE otherwise
    */
   public static boolean canEnable()
   {
      // If our workbench is busy, always disable
      return (com.dalvinia.plugin.wpicore.AppStateMonitor.getInstance().getState() == com.dalvinia.plugin.wpicore.AppState.IDLE);
   }

   public void applicationStateChanged(AppState state)
   {
      // Re-runs enablement against the last stored selection, with this action as the target.
      selectionChanged(this, _selection);
   }

   /**
    * True only when the selection yields a repository that is not write-enabled. Null and other
    * selection types give false.
    */
   public boolean isReadOnly(ISelection selection)
   {
      WptRepository repo = null;
      
      if ( selection instanceof ISingleTestcaseElementSelection )
      {
         repo = (WptRepository) ((ISingleTestcaseElementSelection) selection).getRepository();
      }
      else if ( selection instanceof iLoadtestSelection )
      {
         repo = (WptRepository) ((iLoadtestSelection) selection).getRepository();
      }
      else if ( selection instanceof ErrorSelection )
      {
         repo = (WptRepository) ((ErrorSelection) selection).getRepository();
      }
      else if ( selection instanceof TestcaseSelection )
      {
         repo = (WptRepository) ((TestcaseSelection) selection)._repository;
      }
      
      if ( repo != null && !repo.isWriteEnabled() )
      {
         return true;   
      }
      else
      {
         return false;
      }
   }
}
