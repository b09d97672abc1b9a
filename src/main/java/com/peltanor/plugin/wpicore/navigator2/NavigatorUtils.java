/*
 * Holds static helpers shared by the navigator view. summarizeCollection turns a selection into
 * short localized text by counting its resources and matching the count against each typed getter.
 * One undo context is shared by all navigator operations, and each request for it first syncs the
 * operation history's limit with the configured undo depth; clearUndoHistory goes through that
 * same getter. The repository listener records opened repositories in the recently-used list and
 * reports failed opens in a dialog on the UI thread.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.dialogs.NavigatorDialog;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.ui.PlatformUI;

/**
 * Utility class for the navigator view.
 * NavigatorUtils holds helpers for:
 * 
 *   Summarizing selections
 *   The navigator undo context and history
 *   Repository open notifications
 */
public class NavigatorUtils
{
    public static String summarizeCollection(NavigatorSelection selection, boolean put_quotes_on_singular_selection)
    {
        // Counts resources, not domain objects, so this total can differ from the sizes the typed
        // getters return.
        int
            selection_size = selection.getResources().size();

        if (selection_size == 0)
        {
            return TextFactory.getText("Nothing");
        }
        else if (selection_size == 1)
        {
            // The name of the lone resource, optionally wrapped in double quotes.
            String result = selection.getResources().iterator().next().getName();
            if (put_quotes_on_singular_selection)
                return "\"" + result + "\"";
            else
                return result;
        }
        else
        {
            // Each typed count is compared with the total in this order, and the first equal one
            // picks the message. For example, three selected datasets reach the n_datasets text
            // with 3 only if every earlier count differs from 3. When no count matches, the
            // generic n_items text is used.
            if (selection_size == selection.getSelectedRepositories().size())
                return (TextFactory.getText("NavigatorUtils.n_repositories", new Object[] {selection_size}));

            if (selection_size == selection.getSelectedHttpTestcases().size())
                return (TextFactory.getText("NavigatorUtils.n_http_testcases", new Object[] {selection_size}));
            
            if (selection_size == selection.getSelectedBrowserTestcases().size())
                return (TextFactory.getText("NavigatorUtils.n_browser_testcases", new Object[] {selection_size}));
            
            if (selection_size == selection.getSelectedTestcases().size())
                return (TextFactory.getText("NavigatorUtils.n_testcases", new Object[] {selection_size}));

            if (selection_size == selection.getSelectedDatasets().size())
                return (TextFactory.getText("NavigatorUtils.n_datasets", new Object[] {selection_size}));

            if (selection_size == selection.getSelectedLoadProfiles().size())
                return (TextFactory.getText("NavigatorUtils.n_load_profiles", new Object[] {selection_size}));

            if (selection_size == selection.getSelectedLoadtestResults().size())
                return (TextFactory.getText("NavigatorUtils.n_loadtest_results", new Object[] {selection_size}));

            return (TextFactory.getText("NavigatorUtils.n_items", new Object[] {selection_size}));
        }
    }


    /**
     * Every caller receives the same context object. The limit is written only when it differs
     * from the configured value, so a changed setting takes effect the next time the context is
     * requested.
     */
    public static IUndoContext getNavigatorViewUndoContext()
    {
        // Re-apply the limit whenever the configured undo depth differs.
        if (
            PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().getLimit(
                NAVIGATOR_VIEW_UNDO_CONTEXT) !=
                SystemProperties.getInstance().getNavigatorUndoDepth())
        {
            // The operation history trims any operations for this context that exceed the new
            // limit.
            PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().setLimit(
                NAVIGATOR_VIEW_UNDO_CONTEXT,
                SystemProperties.getInstance().getNavigatorUndoDepth());
        }

        return NAVIGATOR_VIEW_UNDO_CONTEXT;
    }

    
    /**
     * Builds a new listener object on each call.
     */
    public static OpenRepositoryListener getOpenRepositoryListener()
    {
        return
            new OpenRepositoryListener()
            {
                public void repositoryOpened(Repository repository)
                {
                    // Records the opened repository by file path in the recently-used support.
                    RecentlyUsedSupport.justOpened(repository.getFilePath());
                }
    
                public void repositoryOpenFailed(final String name, final int reason)
                {
                    // asyncExec queues the dialog to run on the display's UI thread, so this
                    // callback returns without waiting for it. name and reason are final so that
                    // the runnable can capture them.
                    PlatformUI.getWorkbench().getDisplay().asyncExec(
                        new Runnable()
                        {
                            public void run()
                            {
                                NavigatorDialog
                                    dlg;
                                
                                dlg = new NavigatorDialog(
                                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                                    name,
                                    reason);
                                
                                dlg.open();
    
                                // Refresh the recently used list from the repositories currently known.
                                RecentlyUsedSupport.getCurrentlyUsedInstance().setList(
                                    RepositoryManager.getInstance().getRepositoryFilePaths());
                            }
                        });
                }
            };
    }
    
    
    public static void clearUndoHistory()
    {
        // Flushes both undo and redo operations for the navigator context. Because it goes through
        // the getter, the history limit is synced first.
        PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().dispose(
            getNavigatorViewUndoContext(),
            true, true, false);
    }

    
    /**
     * Created once when the class loads, and shared by all navigator operations through
     * getNavigatorViewUndoContext.
     */
    private final static IUndoContext
        NAVIGATOR_VIEW_UNDO_CONTEXT = new UndoContext();


    public final static String
        NAVIGATOR_SOURCE_ID = "NavigatorView2";
}
