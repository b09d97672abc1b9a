/*
 * Draws one chosen metric as a line chart with a line for each metric set, for example one per
 * engine. setSelection builds a fresh SetsChart on every call and hands it to the ChartControl.
 * Each set's existing samples are plotted at once. When the chart is live, a listener on the set
 * keeps adding points; if the set doesn't exist yet, a subscription through the live metric
 * service does this instead. The listeners are recorded in parallel lists inside SetsChart so that
 * destroy can remove exactly what addSet registered. A sample becomes a point with its time in
 * minutes on x and the metric value on y.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.chart.LineChart;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.plugin.wpicore.chart.ChartControl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A chart of one metric over time, with one line for each of several metric sets (e.g. the CPU %
 * of every engine). A live chart keeps adding the samples the sets receive.
 */
public class SingleMetricMultipleSetsChartPanel extends Composite
{
	/**
	 * @param metric The metric drawn; <code>null</code> draws nothing.
	 */
	public SingleMetricMultipleSetsChartPanel(Composite parent, PredefinedMetricDefinition metric)
	{
		super(parent, SWT.NONE);
		// FillLayout lets the single ChartControl child take the panel's whole area.
		setLayout(new FillLayout());
		_metric = metric;
		_chart = new ChartControl(this, SWT.NONE);
	}

	/**
	 * Shows the metric of each set; must be called on the UI thread.
	 *
	 * @param set_defs The sets to draw, or <code>null</code> for none.
	 * @param set_map Where the samples of the sets are.
	 * @param live Whether to follow samples added later.
	 */
	public void setSelection(MetricSetDefinition[] set_defs, MetricSetMap set_map, boolean live)
	{
		// Any missing input clears the chart instead of drawing an empty one; a null metric makes
		// every call end here.
		if (_metric == null || set_defs == null || set_map == null)
		{
			_chart.setChart(null, false);
			return;
		}
		// A new chart is built on every call rather than updating the one already shown.
		SetsChart chart = new SetsChart();
		for (MetricSetDefinition def : set_defs)
		{
			// Sets that don't define the metric (index below zero) get no line; the index picks
			// the value out of each sample in add.
			int index = def.findDefinitionIndex(_metric);
			if (index >= 0)
				chart.addSet(set_map, def.getSetId(), def.getName(), index, live);
		}
		_chart.setChart(chart, true);
	}

	/** A line for each set, fed by the set's samples. */
	private class SetsChart extends LineChart
	{
		SetsChart()
		{
			// The metric's name is both the chart title and the y-axis label; the x axis is
			// elapsed minutes, matching the division in add.
			super(_metric.getName(), TextFactory.getText("Chart.elapsed_minutes"), _metric.getName(), true);
		}

		void addSet(final MetricSetMap set_map, final int set_id, final String name, final int index, boolean live)
		{
			// The returned series is unused; the call is made so the chart has a series under this
			// name before any point is added.
			getSeries(name);
			final IMetricSet set = set_map.getSet(set_id);
			MetricSetListener listener = new MetricSetListener()
			{
				public void sampleAdded(IMetricSet metrics, ISample sample)
				{
					add(name, index, sample);
				}
			};
			if (set != null)
			{
				synchronized (getModificationLock())
				{
					// Plots the samples the set already holds, iterating over a copy of its list
					// and holding the chart's modification lock while the points go in.
					for (ISample sample : new ArrayList<ISample>(set.getSamples()))
						add(name, index, sample);
				}
			}
			// A chart that isn't live stops here, so it registers nothing and destroy has nothing
			// to undo.
			if (!live)
				return;
			if (set != null)
			{
				set.addMetricSetListener(listener);
				// _sets and _listeners grow together, so entry i of one belongs with entry i of
				// the other in destroy.
				_sets.add(set);
				_listeners.add(listener);
			}
			else
			{
				// At the start of a test an engine's set is made by its first sample: follow it
				// through the live service, which tells of that sample too.
				LiveMetricService service = LiveMetricService.getActiveInstance();
				// Subscribes only when the active service feeds this very map; otherwise a missing
				// set is simply not followed.
				if (service != null && service.getLiveSetMap() == set_map)
				{
					service.subscribeTo(set_id, listener);
					_service_ids.add(set_id);
					_service_listeners.add(listener);
					_service = service;
				}
			}
		}

		private void add(String name, int index, ISample sample)
		{
			Object value = sample.getMetric(index);
			// Only numeric values become points; others, such as null, are skipped. The time is
			// divided by 60000, so a sample at 150000 becomes x = 2.5 minutes.
			if (value instanceof Number)
				addPoint(name, sample.getTime() / 60000.0, ((Number)value).doubleValue());
		}

		@Override
		public void destroy()
		{
			for (int i = 0; i < _sets.size(); i++)
				_sets.get(i).removeMetricSetListener(_listeners.get(i));
			// _service is set whenever an id is recorded, so it is non-null whenever this loop has
			// anything to do.
			for (int i = 0; i < _service_ids.size(); i++)
				_service.unsubscribeFrom(_service_ids.get(i), _service_listeners.get(i));
		}

		private final List<IMetricSet> _sets = new ArrayList<IMetricSet>();
		private final List<MetricSetListener> _listeners = new ArrayList<MetricSetListener>();
		private LiveMetricService _service;
		private final List<Integer> _service_ids = new ArrayList<Integer>();
		private final List<MetricSetListener> _service_listeners = new ArrayList<MetricSetListener>();
	}

	private final PredefinedMetricDefinition _metric;
	private final ChartControl _chart;
}
