/*
 * Action that splits a web page at the selected transaction: every transaction before it in its
 * page is moved out and made into one new web page. run builds a CompositeDestination in the root
 * or replay testcase that asks for a WebPage relative to the selected transaction's page, and
 * wraps it in a ConvertedDestination with NewWebPageConverter so the moved transactions arrive as
 * a single page. It then runs a move operation built from an ElementMoveSource. The action is
 * enabled only for a transaction selection outside replay, in a write-enabled repository, with at
 * least one earlier transaction.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.swt.WPImageCache;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Splits a web page: the transactions preceding the selected transaction
 * are moved into a new web page.
 */
public class StartNewPageAction extends BaseSelectionListenerAction {
    
    /**
     * This constructor leaves the editor unset; setEditor must be called before run, which
     * dereferences it.
     */
    public StartNewPageAction() {
        super(TextFactory.getText("StartNewPageAction.label"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("inher_co.gif"));
    }

    public StartNewPageAction(TestcaseEditor2 editor) {
        this();
        setEditor(editor);
    }
    
    public void setEditor(TestcaseEditor2 editor) {
        _editor = editor;
    }
    
    @Override
    public void run() {
        // The cast relies on updateSelection enabling the action only for a TransactionSelection.
        TransactionSelection selection = (TransactionSelection)getStructuredSelection();

        //need to convert the destination of HttpTransaction into WebPage
        ElementDestination destination = new CompositeDestination(
            selection.getRootOrReplayTestcase(),
            WebPage.class, //we want a new web page despite the fact that the destination is an http transaction
            selection.getWebPage(),
            false);
        destination = new ConvertedDestination(
            destination, new NewWebPageConverter());
        
        // The moved transactions are those before the selection, not the selection itself, so the
        // selected transaction stays in the original page and starts what remains of it.
        ElementSource source = new ElementMoveSource(
            new ElementMoveSource.MoveSelection(getTransactionsToMove(selection)));
        TestcaseEditorPane editpane = _editor.getEditingPane();
        TestcaseStructuralModificationOperation operation 
            = new TestcaseStructuralModificationOperation(
                TextFactory.getText("StartNewPageAction.operation"), 
                editpane, 
                source, 
                destination);
        operation.setSelectDestinationOnExecute(false);
        editpane.getOperationHelper().runOperation(operation);
    }

    @Override
    protected boolean updateSelection(IStructuredSelection ss) {
        if (!(ss instanceof TransactionSelection)) {
            return false;
        }
        TransactionSelection ts = (TransactionSelection)ss;        
        if (ts.isReplay() || !ts.getRepository().isWriteEnabled()) {
            return false; 
        }    
        
        // Example: a page holding transactions a, b and c. Selecting c moves a and b; selecting a
        // gives an empty list and disables the action, since a already starts its page.
        List<TransactionSelection> move = getTransactionsToMove(ts);
        return ((move != null) && !(move.isEmpty()));
    }

    /**
     * The returned subList is a view over the page's inherent selection list, holding every entry
     * before keep. null means keep is not among its page's children.
     */
    private static List<TransactionSelection> getTransactionsToMove(TransactionSelection keep) {
        WebPageSelection page = keep.getParentSelection();
        List<TransactionSelection> children = page.getInherentSelections();
        int match = children.indexOf(keep);
        if (match < 0) {
            return null;
        }
        return children.subList(0, match);
    }
    
    private TestcaseEditor2 _editor;

}
