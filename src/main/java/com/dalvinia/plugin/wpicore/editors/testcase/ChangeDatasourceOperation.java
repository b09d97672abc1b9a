package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldEditorDialog;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * An implementation of a operation that opens the field editor on fields and allows the data sources of their
 * transactions to be changed, with undo and redo support.
 */
public class ChangeDatasourceOperation extends AbstractOperation {

    /**
     * Creates a new operation instance.
     *
     * @param editor the owning editor
     * @param fields the fields to edit
     */
    public ChangeDatasourceOperation( TestcaseEditorPane editor, FieldFacade... fields ) {
        super( TextFactory.getText( "Change_Datasource" ) );
        _editor = editor;
        _fields = fields;
    }

    @Override
    public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {
        Shell shell = null;
        // Without a Shell from the adaptable, a WARNING status is returned before anything is
        // changed, and _undo_map stays unset.
        if( info != null ) {
            shell = info.getAdapter( Shell.class );
        }
        if( shell == null ) {
            return new Status( IStatus.WARNING, "com.dalvinia.wpicore",
                    "UI access required to open field editor" );
        }

        // Create a map of the datasources in use by the fields. This will preserve the original source in case the
        // user decides to undo the change.
        _undo_map = new HashMap<HttpTransaction, RequestDataSource>();
        // Several fields can share one transaction. Only its first occurrence records a source, so
        // the pre-edit source is stored once per transaction.
        for( FieldFacade ff : _fields ) {
            HttpTransaction txn = FieldFacades.getRequest( ff ).getTransaction();
            if( !_undo_map.containsKey( txn ) ) {
                _undo_map.put( txn, txn.getRequestDataSource() );
            }
        }

        // Open the field editor on the fields.
        TestcaseEditorData coredata = _editor.getCoreData();
        FieldEditorDialog dialog = new FieldEditorDialog( shell, new StructuredSelection( _fields ),
            new TestcaseSelection( coredata.testcase, coredata.repository, null ),
            !coredata.repository.isWriteEnabled() );
        dialog.setServiceLocator( _editor.getEditor().getSite() );
        int rc = dialog.open();
        // A cancelled dialog returns CANCEL. The operation history records an operation only when
        // execute returns OK, so a cancel leaves nothing to undo.
        if( rc != Dialog.OK ) {
            return new Status( IStatus.CANCEL, "com.dalvinia.wpicore", TextFactory.getText( "Operation_Canceled" ) );
        }
        _editor.getUrlViewer().refresh();
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {
        return replaceSources();
    }

    @Override
    public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {
        return replaceSources();
    }


    /**
     * Replaces the source on the modified transactions with the source in the undo/redo map and replaces the source
     * in the map with the original source on the transaction, so the same method serves both undo and redo.
     */
    private IStatus replaceSources() {
        // Each call swaps the transaction's current source with the stored one. Example: the map
        // holds A and the transaction holds B. Undo sets A on the transaction and stores B; redo
        // then sets B and stores A.
        for( Map.Entry<HttpTransaction, RequestDataSource> me : _undo_map.entrySet() ) {
            HttpTransaction txn = me.getKey();
            RequestDataSource oldsource = txn.getRequestDataSource();
            RequestDataSource replacement = me.getValue();

            txn.setRequestDataSource( replacement );
            // Entry.setValue writes through to the map while it is being iterated. This is allowed
            // because it is not a structural change.
            me.setValue( oldsource );
        }
        _editor.getUrlViewer().refresh();
        return Status.OK_STATUS;
    }


    /**
     * The host editing pane of the datasource fields.
     */
    private final TestcaseEditorPane _editor;

    /**
     * All the fields being edited.
     */
    private final FieldFacade[] _fields;

    /**
     * A mapping of values for undoing the data source change.
     */
    private Map<HttpTransaction, RequestDataSource> _undo_map;
}
