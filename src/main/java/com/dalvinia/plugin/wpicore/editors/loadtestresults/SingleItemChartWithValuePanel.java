/*
 * Shows one metric of a load test result as a titled chart with a value label beside it, in a
 * group that also holds a properties button and a maximize button. The constructor builds the
 * widgets and then calls configure, which resolves the current MetricSelection against the
 * result's definitions and metric sets. For a finished result the label shows the metric's
 * maximum. For an unfinished one the panel subscribes to the live service, and sampleAdded updates
 * the label from each new sample. Accepting the properties dialog swaps the selection, releases
 * the old live subscription and configures again. Disposal runs unconfigure to unsubscribe and
 * clear the chart.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.chart.ChartControl;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.MaximizableGridLayout;
import com.dalvinia.swt.MaximizeButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class SingleItemChartWithValuePanel extends Composite 
implements MetricSetListener, SelectionListener, DisposeListener
{
    /**
     * The metric being shown, as a set id and a metric index. It may be null, and then configure
     * only blanks the chart. It is replaced when the config dialog is accepted.
     */
    private MetricSelection _selection;
    private LoadtestResult _result;
    private Label _stat_title_label;
    private Label _param_value;
    private ChartControl _chart_display;
    /**
     * Non-null only while subscribed to live updates for the selected set; unconfigure and
     * widgetSelected test it to decide whether to unsubscribe.
     */
    private LiveMetricService _live_service;
    /**
     * Set by configure and read by sampleAdded to render incoming values, so samples are rendered
     * with the definition of the last successful configure.
     */
    private MetricDefinition _metric_def;
    
    public SingleItemChartWithValuePanel(
            Composite      parent,
            MetricSelection         selection,
            MaximizableGridLayout   maximizable_layout, 
            LoadtestResult          result)
    {
        super(parent, SWT.NONE);
        // Registered first so that disposing the panel always reaches unconfigure and drops any
        // live subscription.
        addDisposeListener(this);
        _selection = selection;
        _result = result;
        
        setLayout(new FillLayout());
        
        Group group = new Group(this, SWT.SHADOW_ETCHED_IN);
        // Four columns: title label, value label, properties button and maximize button; the chart
        // below spans all four.
        group.setLayout(new GridLayout(4, false));

        _stat_title_label = new Label(group, SWT.LEFT);
        _stat_title_label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, 
                true, false));
        
        _param_value = new Label(group, SWT.RIGHT | SWT.BORDER);
        GridData layout_data = new GridData(GridData.FILL, GridData.FILL,
                false, false);
        // The value label keeps a preferred width of 75 pixels while the title label takes the
        // spare horizontal space.
        layout_data.widthHint = 75;
        _param_value.setLayoutData(layout_data);
                
        ImageButton props_button = new ImageButton(
                group, WPImageCache.getInstance().getImage("window-props.png"), null, //$NON-NLS-1$
                WPImageCache.getInstance().getImage("window-props-highlight.png")); //$NON-NLS-1$
        props_button.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        props_button.enableHover();
        props_button.addSelectionListener(this);
        props_button.setToolTipText(TextFactory.getText("SingleItemChart.props.tooltip")); //$NON-NLS-1$
        
        MaximizeButton max_button = new MaximizeButton(group, this, 
                maximizable_layout, WPImageCache.getInstance());
        max_button.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
        
        _chart_display = new ChartControl(group, SWT.NONE);
        // Spans four columns and three rows and grabs vertical space, so the chart fills the area
        // under the header row.
        _chart_display.setLayoutData(new GridData(GridData.FILL, GridData.FILL, 
                false, true, 4, 3));

        // Runs last because configure writes to the labels and the chart, which must already
        // exist.
        configure();
    }

    public void configure()
    {
        if (_selection == null)
        {
            unconfigure();
            return;
        }
        
        // An incomplete result is treated as a running test: the chart uses live data and the
        // value label is fed by sampleAdded instead of showing a maximum.
        boolean live = !_result.isComplete();
        
        try
        {
            MetricSetDefinition set_def = 
                _result.getDefinition().findDefinition(_selection._set_id);
            
            // These early returns leave labels and chart as they were, unlike the exception path,
            // which blanks the chart.
            if (set_def == null)
            {
                return;
            }

            _metric_def = set_def.getDefinition(_selection._metric_index);
            if (_metric_def == null)
            {
                return;
            }
            
            IMetricSet metric_set = _result.getMetricSetMap().getSet(set_def.getSetId());
            
            if (metric_set == null)
            {
                return;
            }
            
            // For a finished result, the label shows the maximum computed over the stored set for
            // the selected metric.
            if (!live)
            {
                MetricSetAnalysisFacade analysis = new MetricSetAnalysisFacade(set_def, metric_set);
                String value = analysis.renderMetricMaximum(_selection._metric_index);
                _param_value.setText(value);
            }
            
            String title;
            // Test summary metrics are titled with the metric name alone; others add the set name,
            // so metric "Duration" in set "Pages" shows "Duration: Pages".
            if (set_def instanceof TestSummaryMetricDefinition)
            {
                title = _metric_def.getName();
            }
            else
            {
                title = _metric_def.getName() + ": " + set_def.getName();
            }
            
            _stat_title_label.setText(title);
            _stat_title_label.setToolTipText(_metric_def.getDescription());

            IMetricSet chart_set;
            if (live)
            {
                // Subscribing makes the live service call sampleAdded for this set. The chart then
                // draws from the live set map instead of the stored result.
                _live_service = LiveMetricService.getActiveInstance();
                _live_service.subscribeTo(_selection._set_id, this);
                chart_set = _live_service.getLiveSetMap().getSet(_selection._set_id);
                _param_value.setToolTipText(
                        TextFactory.getText("SingleItemChart.value.tooltip.live")); //$NON-NLS-1$
            }
            else
            {
                chart_set = metric_set;
                _param_value.setToolTipText(
                        TextFactory.getText("SingleItemChart.value.tooltip.max")); //$NON-NLS-1$
            }
            
            // Chart creation holds the MetricStorageService modification lock, so it is serialized
            // with other code holding that lock.
            synchronized (MetricStorageService.getModificationLock())
            {
                _chart_display.setChart(
                    WpiChartFactory.createChart(chart_set, set_def, 
                            _selection._metric_index, false, false, live), 
                            true);
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the chart is blanked rather than letting the exception
            // escape the constructor or the dialog handler.
            Debug.log.out("SingleItemChartWithValuePanel.configure()", e); //$NON-NLS-1$
            // Make chart blank
            unconfigure();
        }
    }
    
    private void unconfigure()
    {
        if (_live_service != null)
        {
            // Uses the current _selection's set id, so code that changes _selection must
            // unsubscribe the old id itself, as widgetSelected does.
            _live_service.unsubscribeFrom(_selection._set_id, this);
            _live_service = null;
        }
        // Checked because unconfigure also runs from widgetDisposed, when the chart child may
        // already be disposed.
        if (!_chart_display.isDisposed())
        {
            _chart_display.setChart(null, true);
        }
    }
    
    public MetricSelection getSelection()
    {
        return _selection;
    }
    
    /**
     * @see com.dalvinia.datamodel.metrics.MetricSetListener#sampleAdded(com.dalvinia.datamodel.metrics.IMetricSet, com.dalvinia.datamodel.metrics.ISample)
     */
    public void sampleAdded(IMetricSet metrics, ISample sample)
    {
        // Samples with no value at the selected index are skipped, leaving the last shown value in
        // place.
        Object metric = sample.getMetric(_selection._metric_index);
        if (metric != null)
        {
            // The value is rendered as plain text by the metric's own renderer and handed to
            // AsyncUpdater instead of being set on the label directly.
            AsyncUpdater.getInstance().updateLabel(_param_value, 
                    _metric_def.getRenderer().render(metric, PlainContext.INSTANCE));
        }
    }
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // The dialog starts from the current result and selection; nothing changes unless it is
        // accepted.
        ChartPanelConfigDialog dialog = new ChartPanelConfigDialog(getShell());
        dialog.setTestResults(_result); 
        dialog.setSelection(_selection);
        dialog.open();
        if (dialog.isAccepted())
        {
            MetricSelection old_selection = _selection;
            _selection = dialog.getSelection();
            // The old subscription is dropped here, because unconfigure would use the new
            // selection's set id and configure only subscribes to the new one.
            if (_live_service != null && old_selection != null)
            {
                _live_service.unsubscribeFrom(old_selection._set_id, this);
                _live_service = null;
            }
            configure();
        }
    }

    /**
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
        // This isn't used
    }

    /**
     * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
     */
    public void widgetDisposed(DisposeEvent e)
    {
        // Releases the live subscription and clears the chart when the panel goes away.
        unconfigure();
    }
    
}
