package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.PropertyColumn;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * This abstract implementation of a cell column should be used whenever the column is setting a value in a tree and the
 * value needs to be calculated (i.e. is an aggregated result) based on the tree's structure.
 * <p>
 * This column's functionality is to determine if an element has changed its expansion state and generate a cell update
 * if so. This allows the column value to be updated as the tree collapses and allows the value for the collapsed node
 * to be calculated at that time. See {@link TreeViewerExpansionUpdateHandler} for details of how the expansion update
 * triggers cell updates in the column.
 * <p>
 * The functionality of the column is specific to certain tree elements that represent more than one value. This column
 * only illustrates their collapsed state. When they are expanded, the value for the parent node is no longer
 * displayed. It would be possible to override {@link #applyMissingPropertyCellUpdate(ViewerCell, Object)} in a subclass
 * to fill the cell if expanded with, for example, a sum of the values in the child nodes.
 */
public abstract class AbstractSummaryOnCollapseColumn<P> extends PropertyColumn<P> {

    /**
     * Creates a new column instance.
     *
     * @param heading the column heading title
     * @param propertytype the type of the column's values
     * @param propertyid the property key of the column value
     */
    public AbstractSummaryOnCollapseColumn( String heading, Class<P> propertytype, String propertyid ) {
        super( heading, propertytype, propertyid );
    }


    /**
     * Returns true if the given element should be included as part of the generated expansion update. The base
     * implementation returns true for instances of {@link HttpTransaction} and {@link WebPage}. This can be overridden
     * to change the types of elements which should have updates scheduled (i.e. elements whose values are affected
     * when the element is collapsed in the tree.)
     */
    protected boolean isSummarizedElement( Object element ) {
        // This one predicate drives both which rows get expansion updates and which expanded rows
        // are blanked, so an override changes both behaviours together.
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
                // The expanded flag is ignored. Both expanding and collapsing a summarized element
                // request an update, because its cell switches between blank and the summary
                // value.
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
     * @see PropertyColumn
     */
    protected class SpecificElementLabelProvider extends PropertyCellLabelProvider {
        protected SpecificElementLabelProvider() {
            // Each label provider gets its own listener, built from the column's current
            // isSummarizedElement rule.
            super( createExpansionListener() );
        }

        @Override
        protected void applyCellUpdate( ViewerCell cell, P property ) {
            // isRowExpanded returns a Boolean that may be null. Comparing against Boolean.TRUE
            // treats null the same as collapsed, so the normal value is shown.
            Boolean expanded = TreeViewerExpansionUpdateHandler.isRowExpanded( cell );
            // Only an expanded summarized element is blanked. Any other element, and a collapsed
            // or unknown-state summarized one, gets the normal update.
            if( !Boolean.TRUE.equals( expanded )
            ||  !isSummarizedElement( cell.getElement() ) ) {
                super.applyCellUpdate( cell, property );
                return;
            }
            // Passing null fills the cell as if the property were missing. Subclasses can override
            // applyMissingPropertyCellUpdate to show something else, such as a sum of the
            // children.
            applyMissingPropertyCellUpdate( cell, null );
        }
    }
}
