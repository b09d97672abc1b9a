/*
 * Supplies the column layout, cell text, colors and tooltips for the engine summary table as its
 * TableManagerListener. Static constants fix the column order, the property keys that label each
 * column, and the column subsets used for hiding and refreshing. Most row content is delegated to
 * an attached EngineDataProvider. That provider must be set through setDataProvider before the
 * table asks for text, tooltips, elements or backgrounds, because those calls use it without a
 * null check. Every editing, key and selection callback does nothing, so the table is read-only.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.chart.Charting;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManagerListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class EngineTableProvider implements TableManagerListener
{
    /**
     * Each index is the previous one plus one, so the columns run 0 to 10 with no gaps. These
     * indices look up COLUMN_PROPERTIES and follow the entry order in createColumnData, so adding
     * a column means changing all three in the same order.
     */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_STATUS = COLUMN_NAME + 1;
    public static final int COLUMN_COLOR = COLUMN_STATUS + 1;
    public static final int COLUMN_USER = COLUMN_COLOR + 1;
    public static final int COLUMN_EST = COLUMN_USER + 1;
    public static final int COLUMN_CPU = COLUMN_EST + 1;
    public static final int COLUMN_VM_MEMORY = COLUMN_CPU + 1;
    public static final int COLUMN_OS_MEMORY = COLUMN_VM_MEMORY + 1;
    public static final int COLUMN_DISK = COLUMN_OS_MEMORY + 1;
    public static final int COLUMN_VERSION = COLUMN_DISK + 1;
    public static final int COLUMN_PING = COLUMN_VERSION + 1;
    
    /**
     * Columns the user may hide. Name, Status and Color are not listed here.
     */
    static final int[] HIDEABLE_COLUMNS = {
        COLUMN_USER,
        COLUMN_EST,
        COLUMN_CPU,
        COLUMN_VM_MEMORY,
        COLUMN_OS_MEMORY,
        COLUMN_DISK,
        COLUMN_VERSION,
        COLUMN_PING,
    };
    
    private static final String STATUS_PROPERTY = "Status";   //$NON-NLS-1$

    /**
     * Property keys in column-index order. Each key is passed through TextFactory.getText to make
     * the header label, so its position must match its COLUMN_ constant.
     */
    static final String[] COLUMN_PROPERTIES = new String[] { "Name",        //$NON-NLS-1$
        STATUS_PROPERTY,
        "Color",        //$NON-NLS-1$
        "Users",        //$NON-NLS-1$
        "Capacity",     //$NON-NLS-1$
        "CPU_%",        //$NON-NLS-1$
        "VM_Mem_%",     //$NON-NLS-1$
        "OS_Mem_%",     //$NON-NLS-1$
        "Disk_%",       //$NON-NLS-1$
        "Version",      //$NON-NLS-1$
        "Ping",         //$NON-NLS-1$
    };
    
    static final String[] STATUS_UPDATE_PROPERTIES = new String[] { STATUS_PROPERTY };
    
    
    /**
     * Holds Status plus the metric columns. Name, Color and Version are left out.
     */
    static final String [] UPDATING_PROPERTIES = new String [] { STATUS_PROPERTY,
        COLUMN_PROPERTIES[COLUMN_USER],
        COLUMN_PROPERTIES[COLUMN_EST],
        COLUMN_PROPERTIES[COLUMN_CPU],
        COLUMN_PROPERTIES[COLUMN_VM_MEMORY],
        COLUMN_PROPERTIES[COLUMN_OS_MEMORY],
        COLUMN_PROPERTIES[COLUMN_DISK],
        COLUMN_PROPERTIES[COLUMN_PING],
    };

    static ColumnData[] createColumnData(Composite parent) 
    {
        GC gc = new GC(parent);
        gc.setFont(parent.getFont());
        FontMetrics fm = gc.getFontMetrics();
        // Widens the average character width by 20%. For example, 7 px becomes (int) 8.4 = 8,
        // which makes the Name column 160 px wide.
        int charSize = (int)(fm.getAverageCharWidth() * 1.2);
        // The GC is only needed for the font metrics and holds a native resource, so it is
        // disposed before the columns are built.
        gc.dispose();
        return new ColumnData[] { 
                                 createColumnEntry(COLUMN_NAME, charSize * 20, SWT.LEFT),
                                 createColumnEntry(COLUMN_STATUS, charSize * 15, SWT.CENTER),
                                 createColumnEntry(COLUMN_COLOR, charSize * 9, SWT.CENTER),
                                 createColumnEntry(COLUMN_USER, charSize * 9, SWT.RIGHT),
                                 createColumnEntry(COLUMN_EST, charSize * 9, SWT.RIGHT),
                                 createColumnEntry(COLUMN_CPU, charSize * 8, SWT.RIGHT),
                                 createColumnEntry(COLUMN_VM_MEMORY, charSize * 8, SWT.RIGHT),
                                 createColumnEntry(COLUMN_OS_MEMORY, charSize * 8, SWT.RIGHT),
                                 createColumnEntry(COLUMN_DISK, charSize * 8, SWT.RIGHT),
                                 createColumnEntry(COLUMN_VERSION, charSize * 13, SWT.CENTER),
                                 createColumnEntry(COLUMN_PING, charSize * 15, SWT.RIGHT),
                                 };
    }
    
    /**
     * The same pixel value is passed in both width positions. The header text is the localized
     * property key for the column.
     */
    private static ColumnData createColumnEntry(int column, int pixels, int alignment) {
        return new ColumnData(TextFactory.getText(COLUMN_PROPERTIES[column]), false, pixels, 
                              true, false, false, alignment, false, pixels);
    }
    
    EngineTableProvider(EngineTable table) {
        this.table = table;
    }
    
    /**
     * The old provider is destroyed against the table before the new one is attached, so two
     * providers are never bound at once. Passing null just detaches the current one.
     */
    public void setDataProvider(EngineDataProvider provider) {
        if (dataProvider != null) {
            dataProvider.destroy(table);
        }
        dataProvider = provider;
        if (dataProvider != null) {
            dataProvider.attachTo(table);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getTooltip(Object item, int columnIndex)
    {
        // The table may pass either the SWT TableItem or the row object itself. Unwrapping it
        // means the provider always receives the row data.
        if (item instanceof TableItem) {
            item = ((TableItem)item).getData();
        }
        if (columnIndex == COLUMN_NAME) {
            return dataProvider.getNameTooltip(item);
        }
        // Only the Name column has a tooltip.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage(Object item, int columnIndex)
    {
        return null;
    }

    static final String NA = TextFactory.getText("N/A");
    
    @Override
    public String getText(Object element, int column)
    {
        // the color column shows only a background color, no text
        if (column == COLUMN_COLOR) {
            // An empty string is returned so the cell shows only the background color supplied by
            // getBackground.
            return ""; //$NON-NLS-1$
        }
        return dataProvider.getText(element, column);
    }

    @Override
    public Object[] getElements()
    {
        return dataProvider.getElements();
    }

    @Override
    public void handleEvent(Event event)
    {
        // nothing to do
    }

    @Override
    public void keyPressed(KeyEvent e, int item, int column, String text)
    {
    }

    @Override
    public void keyReleased(KeyEvent e, int item, int column, String text)
    {
    }

    @Override
    public boolean isEditable(Object item, int columnIndex)
    {
        // no editable fields in Engine Summary Table
        return false;
    }

    @Override
    public void textModified(Object item, int columnIndex, int rowIndex, String text)
    {
        // no editable fields in Engine Summary Table
    }

    @Override
    public Object getEmptyRowItem()
    {
        // no rows aside from monitor/configuration rows in the Engine Summary Table
        return null;
    }


    @Override
    public void columnModified(String newEntry, Object item, int column)
    {
        // no editable fields in Engine Summary Table
    }

    @Override
    public Listener getColumnListener(int columnNumber)
    {
        return null;
    }

    @Override
    public void initializeItem(Object item)
    {
    }

    @Override
    public RGB getBackground(Object rowItem, int columnIndex)
    {
        // Returning null leaves the default background for every other column.
        if (columnIndex != COLUMN_COLOR) {
            // Since only the color column displays anything in the background, bow out for other columns.
            return null;
        }
        int colorIndex = dataProvider.lookupActivityIndex(rowItem);
        // A negative index means the row has no activity color, so the Color cell keeps the
        // default background. For example, index 2 maps to the default chart color at position 2.
        if (colorIndex < 0) {
            return null;
        }
        return Charting.convertDefaultChartColor(colorIndex);
    }

    private static final RGB ACCESS_EXCEPTION_ORANGE = new RGB(255, 127, 0);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public RGB getForeground(Object item, int columnIndex)
    {
        // Only EngineConfiguration rows that have a monitor can get a custom foreground. All other
        // rows use the default color.
        if ( ! (item instanceof EngineConfiguration)) {
            return null;
        }
        
        EngineConfiguration config = (EngineConfiguration)item;
        EngineMonitor monitor = config.getMonitor();

        if (monitor == null) {
            return null;
        }

        RGB result = null;

        // highlight pings slower than half a second
        if ( (columnIndex == COLUMN_PING) &&
             (monitor.getPingNanos() > 500000000L) ) {

            result = ACCESS_EXCEPTION_ORANGE;
        }

        return result;
    }

    @Override
    public ComboData getComboItems(int column, int row)
    {
        return null;
    }

    @Override
    public void columnSelected(int columnIndex)
    {
        // nothing required
    }

    @Override
    public void editStarted()
    {
    }

    @Override
    public void editCompleted()
    {
    }

    @Override
    public boolean validToSave()
    {
        return true;
    }
    
    EngineDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Stays null until setDataProvider is called. It is replaced as a whole whenever a new
     * provider is set.
     */
    private EngineDataProvider dataProvider = null;
    private final EngineTable table;

}
