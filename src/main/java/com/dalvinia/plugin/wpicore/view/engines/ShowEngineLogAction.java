/*
 * Provides a UI action that opens the diagnostic log of each selected engine in the default text
 * editor. It starts disabled, and a post-selection listener on the table's viewer enables it only
 * when every selected element yields a log input from the table's current data provider. run reads
 * the selection again, opens one editor per element that has a log and skips the rest, and if an
 * editor fails to open it records the error in the plugin log and shows it in an error dialog.
 */
package com.dalvinia.plugin.wpicore.view.engines;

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

/*package*/class ShowEngineLogAction extends Action {

    public ShowEngineLogAction(final EngineTable table) {
        super(
                TextFactory.getText("Show_Log"),
                WPImageCache.getInstance().getImageDescriptor("text.gif")); //$NON-NLS-1$
        Assert.isNotNull(table, "table"); //$NON-NLS-1$
        _table = table;
        // Stays disabled until a post-selection event shows a selection whose elements all have
        // logs.
        setEnabled(false);
        _table.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                setEnabled(shouldEnableFor(event.getSelection()));
            }

            private boolean shouldEnableFor(final ISelection selection) {
                // Empty or non-structured selections give no engine elements to check, so the
                // action stays disabled.
                if (selection.isEmpty() || !(selection instanceof StructuredSelection)) {
                    return false;
                }
                final EngineDataProvider dataprovider = _table._provider.getDataProvider();
                for (final Iterator<?> i = ((StructuredSelection) selection).iterator();
                        i.hasNext();) {
                    final IEditorInput input = dataprovider.getDiagnosticLog(i.next());
                    // One element without a log disables the action for the whole selection; with
                    // three selected engines and one lacking a log, the result is false.
                    if (input == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void run() {
        final ISelection s = _table.getViewer().getSelection();
        if (s.isEmpty() || !(s instanceof StructuredSelection)) {
            return;
        }
        final IWorkbenchPage page = _table._view.getSite().getPage();
        final EngineDataProvider dataprovider = _table._provider.getDataProvider();
        try {
            for (final Iterator<?> i = ((StructuredSelection) s).iterator(); i.hasNext();) {
                final IEditorInput input = dataprovider.getDiagnosticLog(i.next());
                if (input == null) {
                    // Skipped rather than treated as an error, since the selection read here may
                    // differ from the one the enabled state was based on.
                    continue;
                }
                page.openEditor(input, "org.eclipse.ui.DefaultTextEditor", true);
            }
        } catch (final PartInitException pie) {
            final IStatus status = new Status(Status.ERROR, "com.dalvinia.wpicore",
                    pie.getLocalizedMessage(), pie);
            WpiCore.getDefault().getLog().log(status);
            ErrorDialog.openError(_table.getViewer().getControl().getShell(), null, null, status);
        }
    }

    final EngineTable _table;
}
