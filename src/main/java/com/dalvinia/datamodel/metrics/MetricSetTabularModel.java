/*
 * Turns a set's samples into rows for export. The constructor pairs each chosen metric with its
 * position in the set definition, and getRow reads sample values by those positions. Column 0
 * always holds the sample time in seconds, and a null set gives headers but no rows.
 */
package com.dalvinia.datamodel.metrics;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

/**
 * The samples of a metric set as a table: a column for the elapsed time (seconds), then one per
 * chosen metric; one row per sample. Numbers are written plainly (no units), for spreadsheets.
 */
public abstract class MetricSetTabularModel implements TabularDataProvider
{
	protected MetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, List<? extends MetricDefinition> metrics)
	{
		_set = set;
		for (MetricDefinition metric : metrics)
		{
			int index = set_def.findDefinitionIndex(metric);
			// Metrics the definition lacks (index -1) are dropped. ELAPSED_TIME is dropped as
			// well, because column 0 already carries the time.
			if (index >= 0 && !metric.equals(PredefinedMetricDefinition.ELAPSED_TIME))
			{
				_metrics.add(metric);
				_indices.add(index);
			}
		}
	}

	public String[] getColumnNames()
	{
		String[] names = new String[_metrics.size() + 1];
		names[0] = "Elapsed Time (s)";
		for (int i = 0; i < _metrics.size(); i++)
			names[i + 1] = _metrics.get(i).getName();
		return names;
	}

	public int getNumberRows()
	{
		// A null set gives zero rows.
		return _set == null ? 0 : _set.getSamples().size();
	}

	public String[] getRow(int row)
	{
		ISample sample = _set.getSamples().get(row);
		String[] values = new String[_metrics.size() + 1];
		// Sample times are in milliseconds: 2500 becomes 2.5 and is written as 2.500.
		values[0] = format(sample.getTime() / 1000.0);
		for (int i = 0; i < _metrics.size(); i++)
		{
			Object value = sample.getMetric(_indices.get(i));
			// Any Number is written plainly, whatever the metric's renderer; other values, null
			// included, go through the renderer in plain-text form.
			values[i + 1] = value instanceof Number ? format(((Number) value).doubleValue())
					: _metrics.get(i).getRenderer().render(value, PlainContext.INSTANCE);
		}
		return values;
	}

	private static String format(double value)
	{
		// Whole values lose their decimals (3000.0 is written 3000), and others get three
		// decimals. Locale.ROOT keeps the decimal separator a dot in every locale, so spreadsheets
		// read the file alike.
		return value == Math.rint(value) ? Long.toString((long) value) : String.format(java.util.Locale.ROOT, "%.3f", value);
	}

	private final IMetricSet _set;
	private final List<MetricDefinition> _metrics = new ArrayList<MetricDefinition>();
	private final List<Integer> _indices = new ArrayList<Integer>();
}
