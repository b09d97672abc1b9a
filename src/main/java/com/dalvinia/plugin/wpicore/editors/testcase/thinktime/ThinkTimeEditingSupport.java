/*
 * Edits a web page's think time as text in a table column. getValue formats the page's time delay
 * as an elapsed-time string, and the shared text editor checks the input with ThinkTimeValidator.
 * setValue parses the accepted text with parseThinkTime and applies it to the page in the
 * displayed testcase by running a ChangeThinkTimeOperation through the pane's operation helper.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.dalvinia.jface.viewers.ValidatedTextCellEditor;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;

import java.util.Collections;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * Column editor for the think time of web pages.
 */
public class ThinkTimeEditingSupport extends WPCellEditingSupport {

    public ThinkTimeEditingSupport(ColumnViewer viewer, Item column,
            TestcaseEditorPane editor) {
        super(viewer, column, editor.getCellEditorActionHandler());
        _tc_editor = editor;
    }

    @Override
    protected CellEditor getCellEditor2(Object element) {
        // One validated text editor is created on first use and shared by every row, with the
        // validator attached once.
        if (_editor == null) {
            _editor = new ValidatedTextCellEditor((Composite) getViewer().getControl());
            _editor.setValidator(new ThinkTimeValidator());
        }
        return _editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return (element instanceof WebPage) 
            && (!_tc_editor.getTestcaseSelection().isReadOnly());
    }

    @Override
    protected Object getValue(Object element) {
        if (!(element instanceof WebPage)) {
            return null;
        }

        WebPage page = (WebPage) element;
        // The text offered for editing is the page's time delay formatted by DateUtil.
        return DateUtil.toElapsedTimeString(page.getTimeDelay(), 0);
    }

    /**
     * Shared with ThinkTimeValidator so that checking and applying parse the text the same way;
     * surrounding whitespace is trimmed before parsing.
     */
    public static long parseThinkTime(String thinktime) {
        return DateUtil.parseDurationString(thinktime.trim());
    }

    @Override
    protected void setValue(Object element, Object value) {
        // The cast comes before the null check and relies on canEdit admitting only WebPage
        // elements.
        WebPage page = (WebPage) element;
        // A null value means there is nothing to apply, so no operation runs.
        if (value == null) {
            return;
        }
        long thinktime = parseThinkTime(value.toString());
        HTTPTestCase testcase = _tc_editor.getTestcaseSelection()
                .getDisplayedTestcase();
        // The change is wrapped in an operation for this one page and run by the pane's operation
        // helper, not written to the page directly.
        ChangeThinkTimeOperation op = new ChangeThinkTimeOperation(Collections
                .singleton(page), testcase, thinktime);
        _tc_editor.getOperationHelper().runOperation(op);
    }

    private TextCellEditor _editor;
    private final TestcaseEditorPane _tc_editor;
}
