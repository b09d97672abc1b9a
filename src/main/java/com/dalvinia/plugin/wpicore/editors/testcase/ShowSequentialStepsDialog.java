/*
 * A confirmation dialog built on a remember-choice dialog, with an added check box that switches
 * the editor to its ordered viewer and clears sorting. The check box state lives in
 * _clear_sort_selected, which both OK handling and the remembered-choice mapping read and write. A
 * remembered ACTION_OK_AND_SORT restores the check box as selected. isShowingSequentially reports
 * whether the ordered viewer is already selected with no sorter active.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ShowSequentialStepsDialog extends RememberChoiceDialog
{
   public ShowSequentialStepsDialog(Shell shell, TestcaseEditorPane editor)
   {
      super(shell, "c.w.p.w.e.t.t.ShowSequentialStepsDialog");
      _editor = editor;
   }

   public static boolean isShowingSequentially(TestcaseEditorPane editor)
   {
      StackedSelectableUrlViewer viewer = editor.getSelectableViewer();
      // True only when the ordered viewer factory is among the selected viewers and no sorter is
      // set.
      return viewer.getSelectedViewer().contains(editor.getOrderedViewerFactory())
             && viewer.getCurrentSorter()==null;
   }


   @Override
   protected void addAdditionalControls(Composite parent, int horizontal_indent)
   {
      _clear_sort_button = new Button(parent, SWT.CHECK);
      // The initial state comes from the field, which is true by default or set by
      // getRememberedAction.
      _clear_sort_button.setSelection(_clear_sort_selected);
      _clear_sort_button.setText(TextFactory.getText("ShowSequentialStepsDialog.clear_sort"));
      _clear_sort_button.addListener(SWT.Selection, new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            _clear_sort_selected = _clear_sort_button.getSelection();
         }
      });

      GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
      data.horizontalIndent = horizontal_indent;
      data.verticalIndent = 10;
      _clear_sort_button.setLayoutData(data);
   }

   @Override
   protected int getDetailMessageWidth()
   {
      return 500;
   }

   @Override
   protected void performOkAction()
   {
      // With the check box cleared, OK leaves the viewer as it is.
      if(!_clear_sort_selected)
         return;

      // switch the viewer to the sequential viewer and clear the sort
      StackedSelectableUrlViewer viewer = _editor.getSelectableViewer();
      viewer.setActiveViewer(_editor.getOrderedViewerFactory());
      viewer.clearSort();
   }

   @Override
   protected int getActionToRemember(int action)
   {
      // with the clear sort option active, remember "ok and sort" instead of ok (1)
      if(action==1 && _clear_sort_selected)
         return ACTION_OK_AND_SORT;
      return super.getActionToRemember(action);
   }

   @Override
   protected int getRememberedAction(int action)
   {
      // Decoding also sets the check box state as a side effect. A stored 3 becomes OK (1) with
      // the box selected; any other value deselects it and is passed to the base class.
      _clear_sort_selected = action==ACTION_OK_AND_SORT;
      if(_clear_sort_selected)
         return 1;
      return super.getRememberedAction(action);
   }

   @Override
   protected boolean isRememberCancelAllowed()
   {
      // do not allow remembering cancel
      return false;
   }

   boolean _clear_sort_selected = true;
   private final TestcaseEditorPane _editor;
   Button _clear_sort_button;

   /**
    * A stored choice code kept distinct from plain OK (1), so both outcomes can be remembered.
    */
   private static final int ACTION_OK_AND_SORT = 3;
}
