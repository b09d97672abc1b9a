/*
 * A check-box action that swaps the testcase editor between showing the separate send and receive
 * size columns and showing only the total size column. setEditor binds it to the column visibility
 * actions of a TestcaseEditor2. If the editor's editing pane is not built yet, it waits for the
 * editor's first selection change. Any editor lacking all three actions leaves this action
 * disabled. A property listener on the two individual actions keeps this action's checked state in
 * step when they are toggled elsewhere, and _dispatching_event silences that listener while run
 * toggles them itself.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorPart;

class ShowUpDownSizesAction extends Action
{
   public ShowUpDownSizesAction()
   {
      super(TextFactory.getText("ShowUpDownSizesAction.title"), AS_CHECK_BOX);
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("arrows.gif"));
   }

   @Override
   public void run()
   {
      // Checked means send and receive are shown and total is hidden; unchecked is the reverse.
      boolean showindividual = isChecked();

      try
      {
         // setChecked on the column actions notifies the change listener,
         // so we flag the fact that we are making the changes so the listener
         // does not reset the checked state while we are part way through
         _dispatching_event = true;

         for(IAction action : _individual_columns)
            setActionState(action, showindividual);
         setActionState(_total_column, !showindividual);
      }
      finally
      {
         _dispatching_event = false;
      }
   }

   void resetCheckedState()
   {
      if(_individual_columns==null)
         return;

      // Starts true and is cleared by any enabled individual column that is unchecked; disabled
      // columns are ignored. For example, send enabled and checked with receive enabled and
      // unchecked gives false. If both are disabled, the result stays true.
      boolean checked = true;
      for(IAction action : _individual_columns)
      {
         if(action.isEnabled())
            checked &= action.isChecked();
      }

      setChecked(checked);
   }

   private static void setActionState(IAction action, boolean checked)
   {
      // Returning early means run is invoked only when the checked state actually changes, and
      // only on enabled actions.
      if(action.isChecked()==checked)
         return;  // already there
      action.setChecked(checked);
      if(action.isEnabled())
         action.run();
   }

   public void dispose()
   {
      reset();
   }

   /**
    * Detaches the listener from the previous column actions and disposes any pending initializer,
    * so each binding starts from nothing.
    */
   private void reset()
   {
      if(_individual_columns!=null)
      {
         for(IAction action : _individual_columns)
         {
            action.removePropertyChangeListener(_check_listener);
         }
         _individual_columns = null;
      }
      _total_column = null;
      if(_pending_editor!=null)
      {
         _pending_editor.dispose();
         _pending_editor = null;
      }
   }

   public void setEditor(IEditorPart editor)
   {
      // Resets first so that listeners and a pending initializer from a previously bound editor
      // are removed.
      reset();

      boolean valid = false;
      if(editor instanceof TestcaseEditor2)
      {
         TestcaseEditor2 tceditor = (TestcaseEditor2)editor;
         TestcaseEditorPane editpane = tceditor.getEditingPane();

         if(editpane==null)
         {
            // The pane is not ready yet, so the action stays disabled until the initializer calls
            // setEditor again.
            _pending_editor = new PendingEditorInitializer(tceditor);
         }
         else
         {
            ColumnPreferenceHandler columns = tceditor.getPreferenceManager().getColumnHandler();

            // if the editor does not have all 3 (or the ColumnPreferenceHandler was
            // changed so some are missing), then do not let this action be enabled
            IAction upsize = columns.getVisibilityAction(TestcaseElementSizeType.SEND._property_name);
            IAction downsize = columns.getVisibilityAction(TestcaseElementSizeType.RECEIVE._property_name);
            IAction totalsize = columns.getVisibilityAction(TestcaseElementSizeType.TOTAL._property_name);
            if(upsize!=null && downsize!=null && totalsize!=null)
            {
               valid = true;
               _individual_columns = new IAction[]{ upsize, downsize };
               _total_column = totalsize;
               for(IAction action : _individual_columns)
               {
                  action.addPropertyChangeListener(_check_listener);
               }
               // Syncs this action's checked state with the columns' current visibility right
               // after binding.
               resetCheckedState();
            }
         }
      }
      setEnabled(valid);
   }

   /**
    * Waits for a selection change in an editor whose pane was not yet built, then retries
    * setEditor. That call runs reset, which disposes this initializer and unregisters it, so each
    * instance fires at most once.
    */
   private class PendingEditorInitializer implements ISelectionChangedListener
   {
      private final TestcaseEditor2 _editor;

      PendingEditorInitializer(TestcaseEditor2 editor)
      {
         _editor = editor;
         getSelectionProvider().addSelectionChangedListener(this);
      }

      private ISelectionProvider getSelectionProvider()
      {
         return _editor.getSite().getSelectionProvider();
      }

      public void selectionChanged(SelectionChangedEvent event)
      {
         setEditor(_editor);
      }

      public void dispose()
      {
         getSelectionProvider().removeSelectionChangedListener(this);
      }
   }

   private final IPropertyChangeListener _check_listener = new IPropertyChangeListener()
   {
      public void propertyChange(PropertyChangeEvent event)
      {
         if(_dispatching_event)
            return;

         // Only changes to the checked property trigger a recompute; other property changes are
         // ignored.
         if(IAction.CHECKED.equals(event.getProperty()))
         {
            resetCheckedState();
         }
      }
   };

   /**
    * True while run is changing the individual and total column actions.
    */
   boolean _dispatching_event = false;

   private PendingEditorInitializer _pending_editor = null;

   private IAction[] _individual_columns;
   private IAction _total_column;
}
