/*
 * Lets a column edit status validation settings for a single HTTP transaction, the transaction
 * behind a web page, or the exact matches of a URL match group. getEditTransactions maps the
 * element to that collection. canEdit allows editing only when the testcase is writable and the
 * collection is non-empty. getValue wraps the same collection in a StatusValidatorCellEditorValue
 * for a shared StatusValidatorCellEditor, which applies the changes itself, so setValue is empty.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.status;

import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Item;

/**
 * Multiple edit support for status validation parameters. We can edit anything
 * that represents one HttpTransaction or multiple identical
 * HttpTransactions.
 */
@SuppressWarnings("synthetic-access")
public class StatusValidatorEditingSupport extends WPCellEditingSupport {

    public StatusValidatorEditingSupport(ColumnViewer viewer, Item column,
            TestcaseEditorPane editor) {
        super(viewer, column, editor.getCellEditorActionHandler());
        _editor = editor;
    }

    @Override
    protected CellEditor getCellEditor2(Object element) {
        // Created on first use and then reused for every row; it receives the pane so it can act
        // on the transactions it is given.
        if (_cell_editor == null) {
            _cell_editor = new StatusValidatorCellEditor(getComposite(), _editor);
        }
        return _cell_editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        if (_editor.getTestcaseSelection().isReadOnly()) {
            return false;
        }
        // A null result (unsupported type) and an empty one (for example a match group with no
        // exact matches) both disable editing.
        Collection<HttpTransaction> txns = getEditTransactions(element);
        return txns != null && !txns.isEmpty();
    }

    /**
     * Returns null for any other element type; callers treat null and empty alike.
     */
    private Collection<HttpTransaction> getEditTransactions(Object element) {
        if (element instanceof WebPage) {
            WebPage page = (WebPage) element;
            Set<HttpTransaction> set;
            // The page's transaction is read while holding the page's modification lock, so the
            // read is serialized with other code that synchronizes on that lock.
            synchronized(page.getModificationLock()) {
                set = Collections.singleton(page.getPageTransaction());
            }
            return set;
        } else if (element instanceof HttpTransaction) {
            HttpTransaction txn = (HttpTransaction) element;
            return Collections.singleton(txn);
        } else if (element instanceof UrlMatchGroup) {
            UrlMatchGroup group = (UrlMatchGroup) element;
            // The group's exact matches are returned as they are, and a group with several matches
            // edits them all at once.
            return group.getExactMatches();
        } else {
            return null;
        }
    }

    @Override
    protected Object getValue(Object element) {
        Collection<HttpTransaction> txns = getEditTransactions(element);
        // Without transactions there is nothing to edit, so no value object is built.
        if (txns == null || txns.isEmpty()) {
            return null;
        } else {
            return new StatusValidatorCellEditorValue(txns);
        }
    }

    @Override
    protected void setValue(Object element, Object value) {
        // value gets set in cell editor
    }

    private StatusValidatorCellEditor _cell_editor;
    private final TestcaseEditorPane _editor;

}
