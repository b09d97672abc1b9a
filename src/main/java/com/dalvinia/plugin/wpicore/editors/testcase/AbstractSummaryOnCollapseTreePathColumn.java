package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.TreePathPropertyColumn;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Variant of {@link AbstractSummaryOnCollapseColumn} intended for a path property column.
 */
public abstract class AbstractSummaryOnCollapseTreePathColumn<P> extends TreePathPropertyColumn<P> {

    /**
     * Creates a new column instance.
     *
     * @param heading the column heading text to be used in the table header
     * @param propertytype the type of the property in the column
     * @param propertyid the property identifier for the column
     */
    public AbstractSummaryOnCollapseTreePathColumn( String heading, Class<P> propertytype, String propertyid ) {
        super( heading, propertytype, propertyid );
    }


    /**
     * Returns true if the given element should be included as part of the generated expansion update. The base
     * implementation returns true for instances of {@link HttpTransaction} and {@link WebPage}. This can be overridden
     * to change the types of elements which should have updates scheduled (i.e. elements whose values are affected
     * when the element is collapsed in the tree.)
     */
    protected boolean isSummarizedElement( Object element ) {
        return element instanceof HttpTransaction
            || element instanceof WebPage;
    }

    /**
     * Creates a listener used to trigger cell update events for a certain set of tree elements. The column handles the
     * generation of the expansion update as notified by the given listener but the column is responsible for handling
     * the update when it is requested by the platform.
     * <p>
     * This default implementation creates a listener based on the {@link #isSummarizedElement(Object)} method.
     */
    protected TreeViewerExpansionUpdateHandler.ElementExpansionListener createExpansionListener() {
        return new TreeViewerExpansionUpdateHandler.ElementExpansionListener() {
            @Override
            public boolean isPropertyChanged( Object element, boolean expanded ) {
                // Updates are requested on both expand and collapse, since a summarized cell
                // alternates between blank and its value.
                return isSummarizedElement( element );
            }
        };
    }

    /**
     * Overrides the base implementation to create a specialized implementation for generating the update when an
     * expansion event occurs. By default, it checks the type of the node being expanded or collapsed. By default, if
     * the event describes an expansion of an {@link HttpTransaction} or a {@link WebPage} the update is ignored (i.e.
     * there is no text in the expanded cell) but a normal update is generated upon collapse.
     */
    @Override
    protected CellLabelProvider getLabelProvider( ColumnViewer viewer ) {
        return new SpecificElementLabelProvider();
    }

    /**
     * The class that handles the expansion-independent update used for most tree elements. In this class, if the node
     * being expanded is of a specific type, the update is ignored, otherwise the normal update is generated. In the
     * base implementation, if an update occurs because the node is being expanded/collapsed, and the node is an HTTP
     * transaction or a web page, the cell is blanked.
     *
     * @see TreePathPropertyColumn
     */
    protected class SpecificElementLabelProvider extends TreePathPropertyCellLabelProvider {
        protected SpecificElementLabelProvider() {
            // The listener is built per label provider, so it uses the current isSummarizedElement
            // rule.
            super( createExpansionListener() );
        }

        @Override
        protected void applyCellUpdate( ViewerCell cell, P property ) {
            // A null result from isRowExpanded counts as not expanded, so the normal value is
            // drawn.
            Boolean expanded = TreeViewerExpansionUpdateHandler.isRowExpanded( cell );
            // Non-summarized elements, and summarized ones that are not expanded, get the normal
            // update. Only an expanded summarized element falls through.
            if( !Boolean.TRUE.equals( expanded )
            ||  !isSummarizedElement( cell.getElement() ) ) {
                super.applyCellUpdate( cell, property );
                return;
            }
            // With a null property the cell is filled as missing. Overriding
            // applyMissingPropertyCellUpdate can show a value for the expanded node instead.
            applyMissingPropertyCellUpdate( cell, null );
        }
    }
}
