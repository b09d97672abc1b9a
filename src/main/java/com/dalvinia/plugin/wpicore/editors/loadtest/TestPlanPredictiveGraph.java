/*
 * Holds a chart control in a one-column composite and supplies a simulation listener that redraws
 * or clears it. The listener methods only post work to the chart's display thread with asyncExec,
 * and each posted task checks again for disposal before touching the chart.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.TestPlanSimulationRunner;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.plugin.wpicore.chart.ChartControl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A UI panel for rendering a graph of the TestPlan object.
 */
public class TestPlanPredictiveGraph
{
    /**
     * A single-thread executor created with each graph instance.
     */
    private ExecutorService _executor = Executors.newSingleThreadExecutor();
    private Composite _root;
    private ChartControl _chart;

    /**
     * Create an instance of the predictive graph.
     */
    public TestPlanPredictiveGraph(
        Composite parent
    ,   EditPanelUser user
    )
    {
        createControl(parent);
    }

    public TestPlanSimulationRunner.SimulationResultListener getListener()
    {
        return new TestPlanSimulationRunner.SimulationResultListener() {
            public void resultAvailable(final TestPlanSimulator simulator, final SimpleChart chart)
            {
                // Before the control exists or after it is disposed there is nothing to draw, so
                // the result is dropped.
                if (_chart == null || _chart.isDisposed()) {
                    return;
                }
                // The chart can be disposed between posting and running, so the runnable checks
                // again on the display thread.
                _chart.getDisplay().asyncExec(new Runnable() {
                    public void run()
                    {
                        if (_chart.isDisposed()) {
                            return;
                        }
                        _chart.setChart(chart, true);
                    }
                });
            }

            public void clearResult()
            {
                // Unlike resultAvailable, this checks only for disposal.
                if (_chart.isDisposed()) {
                    return;
                }
                _chart.getDisplay().asyncExec(new Runnable() {
                    public void run()
                    {
                        if (_chart.isDisposed()) {
                            return;
                        }
                        // Clearing passes a null chart together with false for the flag that
                        // resultAvailable sets to true.
                        _chart.setChart(null, false);
                    }
                });
            }
        };
    }

    /**
     * Render the composite holding the chart.
     */
    public Control createControl(
        Composite parent
    )
    {
        _root = new Composite(parent, SWT.NONE);

        _root.setLayout(new GridLayout(1, false));

        _chart = new ChartControl(_root, SWT.NONE);
        // The chart fills the composite and grabs any extra space in both directions.
        _chart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return getControl();
    }

    public Control getControl()
    {
        return _root;
    }

    /**
     * Exposes the chart control itself, as opposed to getControl, which returns the surrounding
     * composite.
     */
    public Control getChart()
    {
        return _chart;
    }
}
