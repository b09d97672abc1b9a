package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorRenameOperation;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.workbench.operation.InFlightTestcaseElementModificationOperation;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation for changing a title of a transaction or page.
 */
class ChangeTitleOperation extends AbstractOperation implements
    InFlightTestcaseElementModificationOperation
{
    /**
     * Temporary holder of old and new titles as needed.
     */
    abstract static class TitleChanger
    {
        /**
         * Holds the title captured by the last setNewTitle() call. It stays null until that first
         * call, so restoreTitle() is only meaningful after it.
         */
        private String _old_title;

        /**
         * Set whatever is the current title to the new title.
         */
        abstract void setTitle(String title);

        /**
         * Retrieve the current title.
         */
        abstract String getTitle();
        /**
         * Return an object for refresh.
         */
        abstract Object getObject();
        /**
         * Restore the title stored previously in setNewTitle().
         */
        public void restoreTitle()
        {
            setTitle(_old_title);
        }
        /**
         * Stores the old title and preemptively calls setTitle().
         */
        public void setNewTitle(String title)
        {
            // Capture must happen before setTitle(). Redo re-runs execute(), which captures again.
            // After an undo the current title is the original again, so the captured value stays
            // correct.
            _old_title = getTitle();
            setTitle(title);
        }
        /**
         * Perform any updates to the UI and return true
         * if a refresh should not occur else false. 
         */
        public boolean finishUiUpdate()
        {
            // The default of false lets doUiUpdate() refresh the viewer for this changer.
            return false;
        }
    }
    
    static class TransactionTitleChanger extends TitleChanger
    {
        private final HttpTransaction _txn;
        public TransactionTitleChanger(HttpTransaction txn)
        {
            _txn = txn;
        }
        void setTitle(String title)
        {
            _txn.setTitle(title);
        }
        String getTitle()
        {
            return _txn.getTitle();
        }
        Object getObject()
        {
            return _txn;
        }
    }
    
    private final String _replacement_title;
    /**
     * Title changers to manage.
     */
    private final List<? extends TitleChanger> _changers;
    
    /**
     * Call with createOperation.
     */
    ChangeTitleOperation(String element_type, String title, List<? extends TitleChanger> changers)
    {
        // The label is built from the localized element type, so "URL" or "Page" text is inserted
        // into the Change_X_Title pattern.
        super(TextFactory.getText("Change_X_Title", new Object[] { TextFactory.getText(element_type) }));
        _replacement_title = title;
        _changers = changers;
    }
    
    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        for (TitleChanger changer : _changers)
            changer.setNewTitle(_replacement_title);
        doUiUpdate(info);
        return Status.OK_STATUS;
    }

    /**
     * Redo re-applies the same replacement title to every changer.
     */
    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Use the __new__ title when moving forward in history.
        return execute(monitor, info);
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Each changer restores only the title it saved itself, so changers are independent of
        // order.
        for (TitleChanger changer : _changers)
            changer.restoreTitle();
        doUiUpdate(info);
        return Status.OK_STATUS;
    }
    
    private void doUiUpdate(IAdaptable info)
    {
        boolean did_refresh = false;
        // objs lines up with _changers by position. previousIndex() after next() is the index of
        // the element just returned.
        Object[] objs = new Object[_changers.size()];
        for (ListIterator<? extends TitleChanger> li = _changers.listIterator(); li.hasNext();)
        {
            TitleChanger tc = li.next();
            // The |= operator does not short-circuit, so finishUiUpdate() runs on every changer
            // even after one returns true.
            did_refresh |= tc.finishUiUpdate();
            objs[li.previousIndex()] = tc.getObject();
        }
        // If any changer handled its own UI update, the viewer refresh is skipped for all of them.
        if (did_refresh)
            return ;
        // Without a UrlViewer adapter in info, the fallback is a full immediate refresh. Only the
        // "Title" property is updated.
        UrlViewer viewer = info.getAdapter(UrlViewer.class);
        if (viewer != null)
            viewer.update(objs, new String[] { "Title" });
        else
            RefreshManager.getInstance().refreshNow();
    }

    /**
     * Title changes are allowed in any application state.
     */
    @Override
    public boolean isSafeToPerformDuringMode(AppState state)
    {
        return true;
    }
    
    /**
     * Static creation of an operation for an HttpTransaction.
     */
    public static ChangeTitleOperation createOperation(HttpTransaction txn, String title)
    {
        return new ChangeTitleOperation("URL", title,
            Collections.singletonList(new TransactionTitleChanger(txn)));
    }

    /**
     * Static creation of an operation for a WebPage of the supplied editor.
     */
    public static ChangeTitleOperation createOperation(final TestcaseEditorPane editor, final WebPage page, String title)
    {
        // Capacity 2 covers the page plus at most one transaction.
        List<TitleChanger> changers = new ArrayList<TitleChanger>(2);
        
        changers.add(new TitleChanger()
        {
            @Override
            void setTitle(String newtitle)
            {
                page.setUserDefinedTitle(newtitle);
            }

            @Override
            String getTitle()
            {
                return page.getUserDefinedTitle();
            }

            @Override
            Object getObject()
            {
                return page;
            }
        });
        
        // When lonely transactions are hidden, a page's single transaction
        // is renamed along with the page.
        if (Boolean.TRUE.equals(editor.getOrderedViewerFactory().getHideLonelyTransactions()))
            synchronized (page.getModificationLock())
            {
                // The size check and get(0) are done under the page's modification lock, so both
                // see the same transaction list.
                List<HttpTransaction> txns = page.getTransactions();
                if (txns.size() == 1)
                    changers.add(new TransactionTitleChanger(txns.get(0)));                    
            }
        return new ChangeTitleOperation("Page", title, changers);
    }

    /**
     * Testcases are renamed through the navigator's rename operation instead of a
     * ChangeTitleOperation, hence the wider return type.
     */
    public static IUndoableOperation createOperation(Repository repository, final HTTPTestCase testcase, String title)
    {
        return new NavigatorRenameOperation(title, new TestcaseResource(repository, testcase), false);
    }
}
