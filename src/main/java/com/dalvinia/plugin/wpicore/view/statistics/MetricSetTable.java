/*
 * Shows one metric set as a table or, when its definition has no metrics, a centred help button
 * beside a message. setMetricSet disposes whatever was shown before and picks the metric list for
 * the table model from the definition's type. It then builds right-aligned columns sized from the
 * model's preferred widths times a character size and fills the table through a TableManager.
 * update() and scrollToBottom() use the manager created there, so they need an earlier
 * setMetricSet that built a table. clearSelection drops the definition and model and gives the
 * table an empty input.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.table.TableManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

public class MetricSetTable extends Composite implements SelectionListener
    {
    private MetricSetDefinition _set_def;
    private MetricSetTableWidgetModel _table_model;
    private Table _table = null;
    /**
     * Multiplier applied to each column's preferred width from the model.
     */
    private int _char_size;
    private TableManager _table_manager;
    private Composite _message_area = null;
    
    public MetricSetTable(Composite parent, int char_size)
        {
        super(parent, SWT.NULL);
        setLayout(new FillLayout());
        _char_size = char_size;
        }
        
    public MetricSetDefinition getSetDefinition()
        {
        return _set_def;
        }
        
    /**
     * set_def is dereferenced without a check, so it must not be null.
     */
    public void setMetricSet(MetricSetDefinition set_def, IMetricSet set)
        {
        _set_def = set_def;
        // Disposes the previous table or message area so only one child fills this FillLayout
        // composite.
        cleanupDisplayWidgets();
        
        // With no definitions, a message area replaces the table and no table model is built.
        // Clicking its help button reaches widgetSelected.
        if(set_def.getNumberDefinitions() == 0)
            {
                {
                _message_area = new Composite(this, SWT.NULL);
                _message_area.setLayout(new CenterLayout());
                Composite control_area = new Composite(_message_area, SWT.NULL);
                control_area.setLayout(new RowLayout());
                ImageButton help_button = new ImageButton(control_area,
                        WPImageCache.getInstance().getImage("help.gif"));
                help_button.setToolTipText(TextFactory.getText("Click_for_details..."));
                help_button.addSelectionListener(this);
                Label label = new Label(control_area, SWT.NULL);
                label.setText(TextFactory.getText("MetricSetTable.no_metrics"));
                // Lays out the children just created under this composite so they get sizes.
                layout();
                return;
                }
            }
        
        _table_model = new MetricSetTableWidgetModel();
        
        // Test summaries use the default summary list, or PRE34_SUMMARY_METRICS when the
        // definition lacks AVG_PAGE_DUR. Server, engine and page sets pass null, profile entries
        // use the profile entry list, and every other type gets the transaction list.
        if(set_def instanceof TestSummaryMetricDefinition)
            if(set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0)
                _table_model.setMetrics(set_def, set, PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
            else // Older saved data without the average page duration metric
                _table_model.setMetrics(set_def, set, PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
        else if(set_def instanceof ServerMetricDefinition)
            _table_model.setMetrics(set_def, set, null);
        else if(set_def instanceof EngineMetricSetDefinition)
            _table_model.setMetrics(set_def, set, null);
        else if(set_def instanceof ProfileEntryMetricSetDefinition)
            _table_model.setMetrics(set_def, set, PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
        else if(set_def instanceof PageMetricSetDefinition)
            _table_model.setMetrics(set_def, set, null);
        else
            _table_model.setMetrics(set_def, set, PredefinedMetricDefinition.DEFAULT_TXN_METRICS);

        MetricRenderingContext context = new PlainContext();
        // One column per model column; with a char size of 7 and a preferred width of 10, both
        // width arguments become 70.
        ColumnData[] column = new ColumnData[_table_model.getNumberColumns()];
        for(int i = 0; i < column.length; i++)
            {
            int preferred_width = _char_size * _table_model.getPreferredWidth(i);
            column[i] = new ColumnData(
                    _table_model.getColumnTitle(i, context),
                    _table_model.getColumnDescription(i, context),
                    false, preferred_width,
                    false, false, true, SWT.RIGHT,
                    false, preferred_width);
            }
            
        _table_manager = new TableManager(_table_model);
        // The table is created as a child of this composite with full-row selection; layout()
        // sizes it before the input is set.
        _table = _table_manager.createTable(this, column, SWT.FULL_SELECTION, false);
        layout();

        _table_manager.setInput(_table_model.getElements());
        }
    
    /**
     * Only one of the two widgets exists at a time, so at most one is disposed. Each field is
     * nulled so a later call does not dispose it again.
     */
    private void cleanupDisplayWidgets()
        {
        if(_table != null)
            {
            _table.dispose();
            _table = null;
            }
        else if(_message_area != null)
            {
            _message_area.dispose();
            _message_area = null;
            }
        }
    
    /**
     * Reloads the model's elements into the table; needs the manager and model built by
     * setMetricSet.
     */
    public void update()
        {
        _table_manager.setInput(_table_model.getElements());
        }
        
    public void scrollToBottom()
        {
        _table_manager.scrollToBottom();
        }
    
    public void widgetDefaultSelected(SelectionEvent e)
        {
        }
        
    /**
     * Only the help button registers this listener, so any selection here opens the metrics help
     * topic.
     */
    public void widgetSelected(SelectionEvent e)
        {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(
                "com.dalvinia.analyzer.help.transaction_metrics");
        }
    
    /**
     * Clears the display.
     */
    public void clearSelection()
        {
        // The displayed widget stays in place; only its input is replaced with an empty array. An
        // SWTException raised while doing so is swallowed.
        _set_def = null;
        _table_model = null;
        try
            {
            if(_table_manager != null)
                _table_manager.setInput(new Object[0]);
            }
        catch (SWTException e)
            {
            }
        }
    }
