/*
 * Opens the diagnostic log of each server selected in a server table, using the workbench's plain
 * text editor. The constructor starts the action disabled and adds a post-selection listener to
 * the table's viewer. On each selection change, every selected element is checked against the
 * table's data provider, and the action is enabled only when all of them have a log. run() reads
 * the viewer's current selection again and opens one editor per element that has a log input. An
 * editor failure goes to the plugin log and is shown in an error dialog.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.WPImageCache;

import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

class ShowAgentLogAction extends Action
    {
    /**
     * Supplies the viewer, the data provider and the owning view; the assertion in the constructor
     * rules out null.
     */
    final ServerTable _table;
    
    public ShowAgentLogAction(ServerTable table)
        {
        super(TextFactory.getText("Show_Log"), WPImageCache.getInstance().getImageDescriptor("text.gif"));
        Assert.isNotNull(table, "table");
        _table = table;
        // Starts disabled because no selection has been checked yet; the listener below turns it
        // on.
        setEnabled(false);
        
        _table.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener()
            {
            public void selectionChanged(SelectionChangedEvent event)
                {
                setEnabled(shouldEnableFor(event.getSelection()));
                }

            // True only for a non-empty StructuredSelection whose every element yields a log
            // input; with two servers selected where the second has no log, the loop returns false
            // and the action stays disabled.
            private boolean shouldEnableFor(ISelection selection)
                {
                if(!selection.isEmpty() && (selection instanceof StructuredSelection))
                    {
                    ServerTableProvider dataprovider = _table._table_data_provider;
                    for(Iterator<?> it = ((StructuredSelection)selection).iterator(); it.hasNext();)
                        {
                        Object server = it.next();
                        IEditorInput input = dataprovider.getDiagnosticLog(server);
                        if(input == null)
                            return false;
                        }
                    return true;
                    }
                return false;
                }
            });
        }
    
    /**
     * Elements without a log are skipped, not treated as errors. Because the loop sits inside the
     * try, the first PartInitException stops the remaining opens and is then logged and shown. An
     * empty or non-structured selection does nothing.
     */
    public void run()
        {
        final String PLAIN_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";
        ISelection selection = _table.getViewer().getSelection();
        if(! selection.isEmpty() && (selection instanceof StructuredSelection))
            {
            IWorkbenchPage page = _table._view.getSite().getPage();
            ServerTableProvider dataprovider = _table._table_data_provider;
            try
                {
                for(Iterator<?> it = ((StructuredSelection)selection).iterator(); it.hasNext();)
                    {
                    Object server = it.next();
                    IEditorInput input = dataprovider.getDiagnosticLog(server);
                    if(input == null)
                        continue;
                    // Passing true activates each editor as it opens, so the last one opened ends
                    // up active.
                    page.openEditor(input, PLAIN_TEXT_EDITOR_ID, true);
                    }
                }
            catch (PartInitException pie)
                {
                IStatus status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", pie.getLocalizedMessage(), pie);
                WpiCore.getDefault().getLog().log(status);
                ErrorDialog.openError(_table.getViewer().getControl().getShell(), null, null, status);
                }
            return;
            }
        }
    }
