package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.SwtUtils;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 
 * Instances of this class are SWT Table instances configured for presentation
 * and manipulation of the rows and columns of an associated DataSet.
 * 
 */
public class DatasetTableViewer
{
    /**
     * Create an SWT Table associated with the given DataSet.  The Table will
     * be added as a new child of the given parent Composite.  Note that
     * DataSets are mutable; they may change over time.  The associated Table
     * will not update itself when its associated DataSet changes.
     * 
     * @param parent The SWT Composite that will be used as the new Table's parent.
     * @param dataset The associated DataSet.  This will never be null.
     */
    public DatasetTableViewer(Composite parent, DataSet dataset)
    {
        _dataset = dataset;
        _table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
        // The virtual table fills cells on demand. The selected column is highlighted, and empty
        // values show BLANK_VALUE_REPLACEMENT in gray.
        _table.addListener(SWT.SetData, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                final TableItem item = (TableItem)event.item;
                if (_selected_column >= 0)
                {
                    // The selection colors are set before the text loop, so a blank cell in the
                    // selected column still ends up with gray text.
                    item.setForeground(_selected_column, event.display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
                    item.setBackground(_selected_column, event.display.getSystemColor(SWT.COLOR_LIST_SELECTION));
                }
                for (int col = _dataset.getNumberFields() - 1; col >= 0; --col)
                {
                    String value = _dataset.getValue(col, event.index);
                    if (value.length() == 0)
                    {
                        item.setForeground(col, event.display.getSystemColor(SWT.COLOR_GRAY));
                        value = BLANK_VALUE_REPLACEMENT;
                    }
                    item.setText(col, value);
                }
                return;
            }
        });
        // Clicking a column header selects that column. Rows are deselected because column and row
        // selection exclusive, and clearAll re-renders every item with the new highlight.
        _column_selection_listener = new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                final TableColumn column = (TableColumn)event.widget;
                final Table table = column.getParent();
                _selected_column = table.indexOf(column);
                table.deselectAll();
                table.clearAll();
                fireSelectionChanged();
                return;
            }
        };
        
        _table.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                fireSelectionChanged();
                return;
            }
        });
        _table.setHeaderVisible(true);
        _table.setLinesVisible(true);
        populateTable();
    }
    
    /**
     * The associated SWT Table implements the UI/User-Interface for the
     * associated DataSet.  This method refreshes the values found within a cell
     * of that SWT Table.
     * 
     * @param column The column that is to be refreshed.
     * @param row The row that is to be refreshed.
     * @param cached_item An optional, cached TableItem.
     * @param cached_value An optional, cached String representation of the column/row in question.
     */
    public void refreshValue(int column, int row, TableItem cached_item, String cached_value)
    {
        // Without a usable cached item, the row is cleared so the SetData listener refills it
        // later.
        if ((cached_item == null) || cached_item.isDisposed())
        {
            _table.clear(row);
        }
        else
        {
            if (cached_value == null)
            {
                cached_value = _dataset.getValue(column, row);
            }
            // A null color resets to the default foreground. Blank cells use gray even in the
            // selected column, and the background is left as SetData set it.
            Color color = null;
            if (column == _selected_column)
            {
                color = _table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
            }
            if (cached_value.length() == 0)
            {
                color = _table.getDisplay().getSystemColor(SWT.COLOR_GRAY);
                cached_value = BLANK_VALUE_REPLACEMENT;
            }
            cached_item.setText(column, cached_value);
            cached_item.setForeground(column, color);
        }
        return;        
    }
    
    /**
     * The associated DataSet may change over time.  This method is invoked to
     * notify the associated SWT Table illustrating the DataSet that the
     * DataSet is now in some fundamentally different state.
     */
    public void refreshDataset()
    {
        // The column set may change, so the column selection is dropped. Redraw is off during the
        // rebuild and turned back on in finally, even if populateTable throws.
        _selected_column = -1;
        _table.setRedraw(false);
        try
        {
            // The old columns must go before populateTable adds new ones, or headers would be
            // duplicated.
            SwtUtils.disposeAll(_table.getColumns());
            populateTable();
            _table.clearAll();
            _table.layout();
        }
        finally
        {
            _table.setRedraw(true);
        }
        fireSelectionChanged();
        return;
    }

    public void removeColumn(int column)
    {
        _table.getColumn(column).dispose();
        // Keeps _selected_column pointing at the same column. Example: selected 3, column 1
        // removed, selection becomes 2.
        if (column == _selected_column)
        {
            _selected_column = -1;
            fireSelectionChanged();
        }
        else if (_selected_column > column)
        {
            --_selected_column;
            fireSelectionChanged();
        }
        //  rebuild the TableLayout for the remaining columns
        TableLayout layout = new TableLayout();
        for (TableColumn tc : _table.getColumns())
        {
            // Current widths become the minimums, so the remaining columns keep their sizes.
            layout.addColumnData(new ColumnWeightData(1, tc.getWidth(), true));
        }
        _table.setLayout(layout);
        _table.layout();
    }

    /**
     * The associated DataSet may change over time.  This method is invoked to
     * notify the associated SWT Table illustrating the DataSet that the
     * values inside the DataSet have changed.  
     */
    public void refreshValues()
    {
        // The row count may have changed. clearAll forces every visible item to be fetched again.
        _table.setItemCount(_dataset.getNumberRows());
        _table.clearAll();
    }

    /**
     * Determine the suggested, minimum number of pixels that should be used
     * for the width of each column in the Table.
     * 
     * @return The suggested, minimum width, in pixels.
     */
    private int getSuggestedMinimumColumnWidthPixels()
    {
        final GC gc = new GC(_table);
        try
        {
            // Example: an average character width of 7 pixels gives 70. populateTable raises any
            // result below 40 to 40.
            return gc.getFontMetrics().getAverageCharWidth() * MINIMUM_COLUMN_WIDTH_CHARACTERS;
        }
        finally
        {
            // The GC holds a native resource and is released even if measuring fails.
            gc.dispose();
        }
    }

    /**
     * Populate (Initialize) the SWT Table wrapped by this class.
     */
    private void populateTable()
    {
        final int minimum_column_width_pixels = Math.max(getSuggestedMinimumColumnWidthPixels(), MINIMUM_COLUMN_WIDTH_PIXELS);
        
        final String[] fields = _dataset.getFieldNames();
        final TableLayout layout = new TableLayout();
        
        for (final String field : fields)
        {
            final TableColumn column = new TableColumn(_table, SWT.NONE);
            column.setText(field);
            layout.addColumnData(new ColumnWeightData(1, minimum_column_width_pixels, true));
            // All columns share one header listener, which finds the index through indexOf.
            column.addListener(SWT.Selection, _column_selection_listener);
        }
        
        _table.setLayout(layout);
        _table.setItemCount(_dataset.getNumberRows());
        
        return;
    }

    /**
     * Provides the SWT Table control, providing access to the user interface
     * presented for this class.
     * 
     * @return An SWT Control implementing a user interface to the DataSet wrapped by this class.
     */
    public Table getControl()
    {
        return _table;
    }
    
    /**
     * Notify each DatasetSelectionListener (if there are any) that the row
     * selection within the wrapped Table has changed.
     */
    void fireSelectionChanged()
    {
        // Row and column selection are exclusive: selecting any row drops the column highlight,
        // and listeners then receive -1.
        final int count = _table.getSelectionCount();
        if ((count > 0) && (_selected_column >= 0))
        {
            _selected_column = -1;
            _table.clearAll();
        }
        
        for (final DatasetSelectionListener listener : _row_listeners)
        {
            listener.selectionChanged(this, count, _selected_column);
        }
        return;
    }
    
    /**
     * 
     * Instances of this class capture selection information related to a
     * SWT Table used to illustrate a DataSet.  Implementations of this class
     * should be written relatively quickly, so as to respond in near real-time
     * to events that are fired.
     * 
     */
    public interface DatasetSelectionListener
    {
        /**
         * Receive notification that the table selection has been changed.
         * 
         * @param viewer The DatasetTableViewer instance that fired this event notification.
         * @param selected_row_count A count of the number of rows that have been selected within the associated SWT Table.
         * @param selected_column Describes which column, if any, is currently selected within the associated SWT Table.
         */
        void selectionChanged(DatasetTableViewer viewer, int selected_row_count, int selected_column);
    }
    
    /**
     * Obtain the index of the currently selected column.
     * 
     * @return The selected column index, or -1 if no column is selected.
     */
    public int getSelectedColumn()
    {
        return _selected_column;
    }
    
    /**
     * Add a DatasetSelectionListener to the receiver's internal listener list.
     * Once added, that DatasetSelectionListener will be notified of DataSet
     * "row selection change" events as they occur.
     * 
     * @param listener An implementation of DatasetSelectionListener that is to be notified when selection changes occur within this table.
     */
    public void addRowSelectionListener(DatasetSelectionListener listener)
    {
        // Null listeners are rejected so the loop in fireSelectionChanged never gets one.
        Assert.isNotNull(listener);
        _row_listeners = ArrayUtils.addTo(_row_listeners, listener);
        return;
    }
    
    /**
     * Remove a DatasetSelectionListener from the receiver's internal listener
     * list.  Note that if the passed listener is not currently in the
     * internal list, no action will be performed.
     * 
     * @param listener An implementation of DatasetSelectionListener that is currently, perhaps, within the receiver- instance's internal listener list.
     */
    public void removeRowSelectionListener(DatasetSelectionListener listener)
    {
        _row_listeners = ArrayUtils.removeFrom(_row_listeners, listener);
        return;
    }

    private DatasetSelectionListener[] _row_listeners = new DatasetSelectionListener[0];
    private final Listener _column_selection_listener;
    /**
     * Package-visible for DatasetRowSelectionSnapshot; -1 means no column is selected.
     */
    int _selected_column = -1;
    final DataSet _dataset;
    private final Table _table;
    private static final int MINIMUM_COLUMN_WIDTH_CHARACTERS = 10;
    private static final int MINIMUM_COLUMN_WIDTH_PIXELS = 40;
    //  A string rendered for blank values in the table.
    static final String BLANK_VALUE_REPLACEMENT = TextFactory.getText("<blank>");  
}
