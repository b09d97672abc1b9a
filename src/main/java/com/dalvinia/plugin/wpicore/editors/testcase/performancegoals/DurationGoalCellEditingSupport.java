/*
 * Lets a viewer column edit duration goals on HTTP transactions, web pages and URL match groups by
 * opening a goal editor dialog rather than typing in the cell. The viewer first asks canEdit, then
 * getValue builds an editing context from the element and the displayed testcase. A single shared
 * dialog cell editor hands that context to its goal editor together with the owning editor pane.
 * setValue does nothing, so any change is made inside that goal editor.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;

/**
 * Cell editing support for duration goals (thresholds).
 */
public class DurationGoalCellEditingSupport extends WPCellEditingSupport {

    public DurationGoalCellEditingSupport(ColumnViewer viewer, Item column, TestcaseEditorPane editor) {
        super(viewer, column, editor.getCellEditorActionHandler());
        _editor = editor;
    }

    private CellEditor _cell_editor;
    @Override
    protected CellEditor getCellEditor2(Object element) {
        // The dialog cell editor is created on first use and reused for every row, because it
        // keeps no per-element state; the element reaches it only through the value supplied by
        // getValue.
        if (_cell_editor == null) {
            _cell_editor = new AutoActivatingDialogCellEditor(
                    (Composite) getViewer().getControl()) {
                @Override
                protected Object openDialogBox(Control cellEditorWindow) {
                    // The cast relies on getValue always returning the context made by
                    // DurationGoalEditingContextFactory.
                    DurationGoalEditingContext value = (DurationGoalEditingContext)getValue();
                    // On success the context is returned as the new value; returning null tells
                    // the dialog cell editor that no value was produced.
                    if (value.openGoalEditor(DurationGoalCellEditingSupport.this._editor)) {
                        return value;
                    }
                    return null;
                }
            };
        }
        return _cell_editor;
    }    

    

    @Override
    protected boolean canEdit(Object element) {
        /*
         * We can edit the goal or replace it with a new one if user selects an
         * http transaction, a web page or a URL match group.
         */
        if (_editor.getTestcaseSelection().isReadOnly()) {
            // Read-only testcases refuse editing before any type check.
            return false;
        }
        return element instanceof HttpTransaction
                || element instanceof WebPage || element instanceof UrlMatchGroup;
    }

    @Override
    protected Object getValue(Object element) {
        // The context pairs the clicked element with the testcase currently shown, so the goal
        // editor knows where to apply the goal.
        return DurationGoalEditingContextFactory.createCellEditorContext(
                element, 
                _editor.getTestcaseSelection().getDisplayedTestcase());
    }

    @Override
    protected void setValue(Object element, Object value) {
        // value gets set in cell editor
    }

    /**
     * The anonymous cell editor above also reads this pane through the outer instance.
     */
    final TestcaseEditorPane _editor;

}
