/*
 * Base for handling a drop into the testcase editor. Subclasses supply the element source and the
 * operation text key. This class checks the dropped transfer type against the source type, asks
 * STANDARD_ADAPTER for a destination at a target and location, and combines both into a
 * TestcaseStructuralModificationOperation labelled with the element type. isValidTarget and
 * createOperation build the destination the same way.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.swt.dnd.TransferData;

/**
 *  This is a temporary object that holds all of the context related to 
 *  incoming drop events from the drop listener.   The context is used
 *  for validating incoming data, constructing the source, destination,
 *  and create the command for the data move.
 */
abstract class IncomingDropContext {

    public IncomingDropContext(TestcaseEditorPane editor, 
                               Class<?> source_type) {
        _editor = editor;
        _source_type = source_type;
    }
    
    /**
     * The location is passed through unchanged to the adapter together with the source type.
     */
    protected ElementDestination createDestination(ISingleTestcaseElementSelection target, 
                                                   int location) {
        return DestinationFactory.STANDARD_ADAPTER.createDestination(
            target, location, _source_type);
    }

    protected abstract ElementSource createSource(Object data);
    
    protected abstract String getOperationKey();
    
    /**
     * Exact class match. lookupChildType yields WebPage, HttpTransaction or Object, so a context
     * whose source type is Object matches every transfer that is neither pages nor transactions.
     */
    public boolean validateWithType(TransferData data) {
        return _source_type == TestcaseElementCopyManager.lookupChildType(data);
    }
    
    public boolean isValidTarget(ISingleTestcaseElementSelection target, int location) {
        return createDestination(target, location) != null;
    }
    
    /**
     * The source is built before the destination; if either is null, no operation is made. The
     * label fills the subclass key with the type label; for example, an HttpTransaction source
     * uses the text for "Transaction(s)".
     */
    protected TestcaseStructuralModificationOperation createOperation(Object srcdata, 
                                                                      ISingleTestcaseElementSelection target, 
                                                                      int location) {
        ElementSource source = createSource(srcdata);
        if (source == null) {
            return null;
        }
        ElementDestination destination = createDestination(target, location);
        if (destination == null) {
            return null;
        }
        
        return new TestcaseStructuralModificationOperation(
            TextFactory.getText(getOperationKey(), 
                new Object[] {TestcaseElementCopyManager.getElementTypeLabel(_source_type)}),
            _editor, 
            source, 
            destination); 
    }

    private final TestcaseEditorPane _editor;
    protected final Class<?> _source_type;
}
