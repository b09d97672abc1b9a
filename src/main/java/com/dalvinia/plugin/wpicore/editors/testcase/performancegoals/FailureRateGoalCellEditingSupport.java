/*
 * Edits the failure rate goal of an HTTP transaction or a web page through a modal dialog opened
 * from the cell. canEdit limits the column to those two types in writable testcases. For each
 * element a new dialog cell editor is built that captures the element, reads its current goal,
 * shows the dialog, and on confirmation runs a SetFailureRateGoalOperation through the pane's
 * operation helper. getValue and setValue carry no data, because the operation applies the change.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.performance.FailureRateGoalEditDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;

/**
 * Cell editing support for failure rate goals.
 */
public class FailureRateGoalCellEditingSupport extends WPCellEditingSupport {

    public FailureRateGoalCellEditingSupport(ColumnViewer viewer, Item column,
            TestcaseEditorPane editor) {
        super(viewer, column, editor.getCellEditorActionHandler());
        _editor = editor;
    }

    @Override
    protected CellEditor getCellEditor2(final Object element) {
        // A new editor is built on every call instead of being cached, because the anonymous class
        // captures the element it edits.
        return new AutoActivatingDialogCellEditor((Composite) getViewer().getControl()) {
            @Override
            protected Object openDialogBox(Control cellEditorWindow) {
                
                /*
                 * Get info for dialog. 
                 */
                FailureRateGoalEditDialog dialog;
                if (element instanceof HttpTransaction) {
                    HttpTransaction transaction = (HttpTransaction) element;
                    // A transaction supplies its own goal and title; the dialog is parented to the
                    // shell of the editor's site.
                    dialog = new FailureRateGoalEditDialog(FailureRateGoalCellEditingSupport.this._editor.getEditor().getSite().getShell(),
                            transaction.getFailureRateGoal(),
                            transaction.getTitle());
                } else if (element instanceof WebPage) {
                    WebPage page = (WebPage) element;
                    // A page's goal is looked up among the page's goals with FailureRateGoal.find,
                    // and the title comes from the page's own transaction.
                    FailureRateGoal goal = FailureRateGoal.find(page.getGoals());
                    dialog = new FailureRateGoalEditDialog(FailureRateGoalCellEditingSupport.this._editor.getEditor().getSite().getShell(),
                            goal,
                            page.getPageTransaction().getTitle());
                } else {
                    // canEdit admits only transactions and pages, so this branch runs only if the
                    // cell editor is requested for an element that canEdit would reject.
                    throw new IllegalArgumentException("Editing should not be enabled for a cell with element type " + element.getClass().getSimpleName());
                }
                
                /*
                 * Get goal from user.
                 */
                dialog.open();
                // A cancelled dialog returns before any operation runs, so the model is left
                // untouched.
                if (dialog.isCanceled()) {
                    return 8;
                }
                
                /*
                 * run the operation to set the new goal.
                 */
                List<Object> txns = new ArrayList<Object>();
                // The operation takes a list of elements; here the list holds just the transaction
                // or page being edited.
                txns.add(element);
                // The new goal from the dialog is applied by running the operation through the
                // pane's operation helper, and the returned status decides the value handed back.
                IStatus status = FailureRateGoalCellEditingSupport.this._editor.getOperationHelper().runOperation(new SetFailureRateGoalOperation(txns, dialog.getGoal()));
                return status.isOK();
            }
        };
    }

    @Override
    protected boolean canEdit(Object element) {
        /*
         * We can edit the goal or replace it with a new one if user selects an
         * http transaction or a web page.
         */
        if (_editor.getTestcaseSelection().isReadOnly()) {
            return false;
        }
        return 
               element instanceof HttpTransaction
            || element instanceof WebPage;
    }

    @Override
    protected Object getValue(Object element) {
        // No value is needed, since the dialog reads the goal straight from the captured element.
        return null;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // value gets set in cell editor
    }

    final TestcaseEditorPane _editor;

}
