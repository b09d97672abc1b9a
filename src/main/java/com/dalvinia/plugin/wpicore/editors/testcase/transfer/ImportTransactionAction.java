/*
 * Menu action that opens a transaction import dialog and inserts the created transaction at the
 * current testcase selection. The two variants differ only in their DestinationFactory: one adds
 * the transaction to an existing page with no converter, the other uses FORCE_WEBPAGE_ADAPTER to
 * place it as a new web page. The action is enabled while the testcase is writable and the factory
 * yields a destination for the selection. run then wraps the transaction in a TransactionSource
 * and runs a TestcaseStructuralModificationOperation through the editor's operation helper.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.TransactionImportDialog;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 *  <p>
 *  Launches the {@link TransactionImportDialog} to provide a way for
 *  a user to import a transaction into the selected testcase element.
 *  </p>
 */
public class ImportTransactionAction
extends BaseSelectionListenerAction {

    /**
     * Private, so instances come only from the factory methods. selectionChanged with the empty
     * selection runs updateSelection once; an empty selection never yields a destination, so the
     * action starts disabled.
     */
    private ImportTransactionAction(String text, 
                            TestcaseEditorPane editor,
                            DestinationFactory destination) {
        super(text);
        _editor = editor;
        _destination_factory = destination;
        // kick the button state
        selectionChanged(StructuredSelection.EMPTY);
    }
        
    /**
     * The factory's getConverter answers null for every pair of incoming and required types.
     */
    static ImportTransactionAction createImportIntoPageAction(TestcaseEditorPane editor) {
        return new ImportTransactionAction(
            TextFactory.getText("Into_Existing_Web_Page..."),  //$NON-NLS-1$
            editor,
            new DestinationFactory() {
                protected ElementHeirarchyConverter getConverter(Class<?> incoming_type,
                                                                 Class<?> required_type) {
                    //this is a special case - no converter necessary
                    return null;
                }
            });        
    }

    static ImportTransactionAction createImportIntoNewPageAction(TestcaseEditorPane editor) {
        return new ImportTransactionAction(
            TextFactory.getText("As_New_Web_Page..."),  //$NON-NLS-1$
            editor,
            DestinationFactory.FORCE_WEBPAGE_ADAPTER);        
    }
    
    /**
     * Both variants are built for the same editor, so callers get the pair as a unit.
     */
    public static ImportTransactionAction[] createImportActions(TestcaseEditorPane editor) {
        return new ImportTransactionAction[] {
            createImportIntoPageAction(editor),
            createImportIntoNewPageAction(editor)
        };
    }
    
    /**
     * The dialog blocks, and anything but OK returns without touching the testcase. The
     * destination is computed again from the current selection at run time rather than cached from
     * updateSelection.
     */
    public void run() {
        TransactionImportDialog importdialog 
            = new TransactionImportDialog(_editor.getControl().getShell());
        importdialog.setBlockOnOpen(true);
        importdialog.setLoadTransactionOnOkPressed(true);
        if (importdialog.open() != Window.OK) {
            return;
        }
        HttpTransaction txn = importdialog.getCreatedTransaction();
        _editor.getOperationHelper().runOperation(new TestcaseStructuralModificationOperation(
            TextFactory.getText("ImportTransactionAction.operation"), //$NON-NLS-1$
            _editor, 
            new TransactionSource(new HttpTransaction[] {txn}, false),
            getDestination(getStructuredSelection())));
    }

    /**
     * The read-only check comes first, so a read-only testcase disables the action whatever is
     * selected.
     */
    protected boolean updateSelection(IStructuredSelection selection) {
        
        //conditions: the testcase is writeable
        //            selection gives a valid destination
        
        if (_editor.getTestcaseSelection().isReadOnly()) {
            return false;
        }        
        return getDestination(selection) != null;
    }

    /**
     * Only a selection that itself implements ISingleTestcaseElementSelection can qualify; any
     * other structured selection gives null, which disables the action. The incoming type is
     * always HttpTransaction.
     */
    protected ElementDestination getDestination(IStructuredSelection selection) {
        if (!(selection instanceof ISingleTestcaseElementSelection)) {
            return null;
        }
        return _destination_factory.createDestination(
            (ISingleTestcaseElementSelection)selection, HttpTransaction.class);
    }

    private final TestcaseEditorPane _editor;
    private final DestinationFactory _destination_factory;
}
