/*
 * Builds one line chart per metric of a metric set. Each chart's single series is named after the
 * set, with x as elapsed minutes and y as the metric's value. The chart loads the set's current
 * samples when it is made and, when live, keeps listening for new samples until destroy removes
 * the listener. All points are added through LineChart.addPoint and so under the chart's lock.
 */
package com.dalvinia.chart;

import java.awt.Color;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.webperfcenter.util.TextFactory;

/** Makes the charts of metrics over the time of a test. */
public class WpiChartFactory
{
	private static final Color[] COLORS = { new Color(0x1f, 0x77, 0xb4), new Color(0xd6, 0x27, 0x28), new Color(0x2c, 0xa0, 0x2c),
			new Color(0xff, 0x7f, 0x0e), new Color(0x94, 0x67, 0xbd), new Color(0x8c, 0x56, 0x4b), new Color(0xe3, 0x77, 0xc2),
			new Color(0x7f, 0x7f, 0x7f) };

	/** The colors of series, in order. */
	public static Color[] getDefaultColorList()
	{
		// Returns a copy, so callers cannot change the shared colors.
		return COLORS.clone();
	}

	/**
	 * A chart of one metric of a set over the elapsed time (minutes). A live chart follows the
	 * samples added to the set until it is destroyed.
	 */
	public static WpiChart createChart(IMetricSet set, MetricSetDefinition set_def, int metric_index, boolean show_title,
			boolean show_legend, boolean live)
	{
		MetricDefinition metric = set_def.getDefinition(metric_index);
		return new MetricChart(set, set_def.getName(), metric, metric_index, show_title, show_legend, live);
	}

	/** A line chart of a metric of a set, filled from its samples. */
	private static class MetricChart extends LineChart implements MetricSetListener
	{
		MetricChart(IMetricSet set, String set_name, MetricDefinition metric, int index, boolean title, boolean legend, boolean live)
		{
			// With show_title false the title is null and the chart has none. The y axis is
			// labeled with the metric's name.
			super(title ? metric.getName() : null, TextFactory.getText("Chart.elapsed_minutes"), metric.getName(), legend);
			_set = set;
			_series = set_name;
			_index = index;
			// Creates the empty series at once, so the chart shows it even before any sample
			// arrives.
			getSeries(_series);
			// A null set gives an empty chart that neither loads samples nor listens.
			if (set != null)
			{
				for (ISample sample : set.getSamples())
					add(sample);
				if (live)
					set.addMetricSetListener(this);
			}
		}

		private void add(ISample sample)
		{
			// The metric is looked up by its index in the set definition.
			Object value = sample.getMetric(_index);
			// Values that are not numbers, null among them, are skipped and leave no point.
			if (value instanceof Number)
				addPoint(_series, sample.getTime() / 60000.0, ((Number) value).doubleValue());
		}

		/**
		 * Called by the set for each new sample while this chart is registered. Runs on the
		 * caller's thread and locks the chart through addPoint.
		 */
		public void sampleAdded(IMetricSet metrics, ISample sample)
		{
			add(sample);
		}

		@Override
		public void destroy()
		{
			// A chart made without a set never registered, so there is nothing to remove.
			if (_set != null)
				_set.removeMetricSetListener(this);
		}

		private final IMetricSet _set;
		private final String _series;
		private final int _index;
	}
}
