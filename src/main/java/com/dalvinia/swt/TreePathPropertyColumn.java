package com.dalvinia.swt;

import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;

import java.util.Comparator;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreePathViewerSorter;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Item;

/**
 * A {@link PropertyColumn} that may retrieve its property based off the parent element.
 *
 * @param <P>
 *            The property type to be managed by this column.
 */
public abstract class TreePathPropertyColumn<P> extends PropertyColumn<P>
{
    /**
     * Instantiates the column.
     * 
     * @param heading
     *            displayed at the top of the column
     * @param propertytype
     *            property type of the column in case it needs to be queried later
     * @param propertyid
     *            property Id to generate this column, Can be <code>null</code>
     */
    public TreePathPropertyColumn(String heading, Class<P> propertytype, String propertyid)
    {
        super(heading, propertytype, propertyid);
    }

    /**
     * Retrieves the property of the element, taking its parent path into account.
     * 
     * @param parentPath
     *            the {@link TreePath} containing the parent element.
     * @param element
     *            to query
     * @return {@link P} or <code>null</code> if non existing
     * @throws MultipleValuePropertyException
     *             If an exception occurs.
     */
    protected abstract P getProperty(TreePath parentPath, Object element) throws MultipleValuePropertyException;

    /**
     * A {@link EditingSupport} implementation that allows for editing of columns and taking into account
     * {@link TreePath}s.
     */
    public abstract class TreePathPropertyEditingSupport extends PropertyEditingSupport
    {
        /**
         * @param viewer
         *            or {@link TreeViewer}
         * @param column
         *            to edit
         * @param actionhandler
         *            or <code>null</code> if the editor command redirection handler is not needed
         */
        public TreePathPropertyEditingSupport(ColumnViewer viewer, Item column,
            ICellEditorCommandRedirectionHandler actionhandler)
        {
            super(viewer, column, actionhandler);
        }

        /**
         * @param parentpath
         *            the {@link TreePath} containing the element or <code>null</code> if the element is a the root
         *            element in the viewer
         * @param element
         *            to be edited
         * @return the initial value of the cell editor
         * @see org.eclipse.jface.viewers.EditingSupport#getValue(java.lang.Object)
         */
        protected Object getValue(TreePath parentpath, Object element)
        {
            try
            {
                // A property with several values cannot seed the editor, so it starts from null.
                return getProperty(parentpath, element);
            }
            catch (MultipleValuePropertyException mvpe)
            {
                return null;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.dalvinia.swt.PropertyColumn.PropertyEditingSupport#initializeCellEditorValue(org.eclipse.jface.viewers.CellEditor,
         *      org.eclipse.jface.viewers.ViewerCell)
         */
        @Override
        protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell)
        {
            // getParentPath of a one-segment path is the empty path, so top-level rows still pass
            // a non-null parent.
            TreePath path = cell.getViewerRow().getTreePath();
            Object value = getValue(path.getParentPath(), path.getLastSegment());
            cellEditor.setValue(value);
        }

        /**
         * Sets the value for the {@link TreePath}
         * 
         * @param path
         *            the {@link TreePath} containing the element or <code>null</code> if the element is a the root
         *            element in the viewer
         * @param value
         *            the the cell editors current value
         */
        protected abstract void setValue(TreePath path, Object value);

        /*
         * (non-Javadoc)
         * 
         * @see com.dalvinia.swt.PropertyColumn.PropertyEditingSupport#setValue(java.lang.Object,
         *      java.lang.Object)
         */
        @Override
        protected void setValue(Object element, Object value)
        {
            // Editing without a path is not supported. Saves go through setValue(TreePath, Object)
            // from saveCellEditorValue.
            throw new UnsupportedOperationException();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.EditingSupport#saveCellEditorValue(org.eclipse.jface.viewers.CellEditor,
         *      org.eclipse.jface.viewers.ViewerCell)
         */
        @Override
        protected void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell)
        {
            Object value = cellEditor.getValue();
            TreePath path = cell.getViewerRow().getTreePath();
            // This passes the full path, including the element as its last segment. getValue
            // instead receives the parent path and the element separately.
            setValue(path, value);
        }
    }

    @Override
    protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
    {
        // This uses the provider without an expansion listener.
        return new TreePathPropertyCellLabelProvider();
    }

    @Override
    protected ViewerComparator createPropertyComparator(Comparator<? super P> comp)
    {
        return new ElementTreePathPropertyViewerComparator(comp);
    }

    public class TreePathPropertyCellLabelProvider extends BasePropertyCellLabelProvider
    {
        /**
         * Default Constructor that creates a non-expansion based provider
         */
        protected TreePathPropertyCellLabelProvider()
        {
        }

        /**
         * @param expansionhandler
         *            the expansion listener handed to the base provider
         */
        protected TreePathPropertyCellLabelProvider(TreeViewerExpansionUpdateHandler.ElementExpansionListener expansionhandler)
        {
            super(expansionhandler);
        }

        /**
         * @param cell
         *            part of the {@link PropertyColumn}
         * 
         * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
         */
        @Override
        public void update(ViewerCell cell)
        {
            // first retrieve the path for this cell so we can inquire the parent
            _current_path = cell.getViewerRow().getTreePath();
            try
            {
                // A null property and a MultipleValuePropertyException both render as missing.
                // Only the exception path passes the cause on. The column width is updated in both
                // cases.
                Object element = _current_path.getLastSegment();
                P property = getProperty(_current_path.getParentPath(), element);
                if (property == null)
                {
                    applyMissingPropertyCellUpdate(cell, null);
                }
                else
                {
                    applyCellUpdate(cell, property);
                }
                updateColumnWidth(cell);
            }
            catch (MultipleValuePropertyException mvpe)
            {
                applyMissingPropertyCellUpdate(cell, mvpe);
                updateColumnWidth(cell);
            }
            finally
            {
                // The path is cleared in all cases, so getCurrentElementPath is only non-null
                // while update runs.
                _current_path = null;
            }
        }

        /**
         * This holds only during update, for example from inside applyCellUpdate. Otherwise it
         * returns null.
         */
        protected TreePath getCurrentElementPath()
        {
            return _current_path;
        }

        private TreePath _current_path;
    }

    /**
     * Base implementation as {@link org.eclipse.jface.viewers.ViewerComparator ViewerComparator}
     */
    private class ElementTreePathPropertyViewerComparator extends TreePathViewerSorter
    {
        /**
         * The given comparator is used for sorting the elements on the element property.
         * 
         * @param comp
         *            the comparator to use to sort the properties
         */
        ElementTreePathPropertyViewerComparator(Comparator<? super P> comp)
        {
            _comparator = comp;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object,
         *      java.lang.Object)
         */
        @Override
        public int compare(Viewer viewer, Object e1, Object e2)
        {
            // Category always takes precedence over the property value.
            int catdiff = category(e1) - category(e2);
            if (catdiff != 0)
            {
                return catdiff;
            }

            // This overload has no parent path, so it uses the element-only getProperty.
            P p1 = getSortProperty(e1);
            P p2 = getSortProperty(e2);

            return compare(p1, p2);
        }

        private P getSortProperty(Object o)
        {
            try
            {
                return getProperty(o);
            }
            catch (MultipleValuePropertyException mvpe)
            {
                return null;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.TreePathViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
         *      org.eclipse.jface.viewers.TreePath, java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Viewer viewer, TreePath parentPath, Object e1, Object e2)
        {
            // Both elements share parentPath, so the properties are resolved relative to the same
            // parent.
            int catdiff = category(e1) - category(e2);
            if (catdiff != 0)
            {
                return catdiff;
            }

            P p1 = getSortProperty(parentPath, e1);
            P p2 = getSortProperty(parentPath, e2);

            return compare(p1, p2);
        }

        private P getSortProperty(TreePath parentpath, Object o)
        {
            try
            {
                return getProperty(parentpath, o);
            }
            catch (MultipleValuePropertyException mvpe)
            {
                return null;
            }
        }

        /**
         * Compares the given P objects using the <code>Comparator</code> specified in this sorter's constructor.
         * <p>
         * A <code>null</code> value is sorted after all other values.
         * </p>
         * 
         * @param p1
         *            the first P object, may be <code>null</code>
         * @param p2
         *            the second P object, may be <code>null</code>
         * @return negative if the first P is less than the second, 0 if they are equal, and positive if the first
         *         element is greater than the second
         */
        private int compare(P p1, P p2)
        {
            // Null sorts after every value. That includes properties that threw
            // MultipleValuePropertyException, and two nulls are equal.
            if (p1 == null)
            {
                if (p2 == null)
                {
                    return 0;
                }
                return 1;
            }
            if (p2 == null)
            {
                return -1;
            }

            return getPropertyComparator().compare(p1, p2);
        }

        public Comparator<? super P> getPropertyComparator()
        {
            return _comparator;
        }

        @Override
        public boolean isSorterProperty(Object element, String property)
        {
            // With a property id, only changes to that property trigger a re-sort. Otherwise the
            // decision falls back to the inherited behaviour.
            if (_property_id != null)
            {
                return _property_id.equals(property);
            }

            return super.isSorterProperty(element, property);
        }

        private final Comparator<? super P> _comparator;
    }
}
