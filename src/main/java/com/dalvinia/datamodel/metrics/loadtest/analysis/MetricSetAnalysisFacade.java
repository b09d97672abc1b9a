/*
 * Computes the maximum, minimum, total and average of one metric, chosen by index, across all
 * samples of a set, and renders the maximum with the metric's renderer. Samples whose value at
 * that index is not a Number are skipped by every aggregate.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

/**
 * Aggregates of one metric over all samples of a set: maximum, minimum, total and average (of
 * the samples with a numeric value).
 */
public class MetricSetAnalysisFacade
{
	public MetricSetAnalysisFacade(MetricSetDefinition definition, IMetricSet set)
	{
		_definition = definition;
		_set = set;
	}

	public Double getMaximum(int index)
	{
		// Null when no sample has a number; the infinity is only a starting point for the first
		// comparison.
		Double max = null;
		for (ISample sample : _set.getSamples())
			if (sample.getMetric(index) instanceof Number)
				max = Math.max(max == null ? Double.NEGATIVE_INFINITY : max, ((Number) sample.getMetric(index)).doubleValue());
		return max;
	}

	public Double getMinimum(int index)
	{
		// Null when no sample has a number, as for the maximum.
		Double min = null;
		for (ISample sample : _set.getSamples())
			if (sample.getMetric(index) instanceof Number)
				min = Math.min(min == null ? Double.POSITIVE_INFINITY : min, ((Number) sample.getMetric(index)).doubleValue());
		return min;
	}

	public double getTotal(int index)
	{
		// Unlike the other aggregates, the total is 0 rather than null when no sample has a
		// number.
		double total = 0;
		for (ISample sample : _set.getSamples())
			if (sample.getMetric(index) instanceof Number)
				total += ((Number) sample.getMetric(index)).doubleValue();
		return total;
	}

	public Double getAverage(int index)
	{
		int count = 0;
		for (ISample sample : _set.getSamples())
			if (sample.getMetric(index) instanceof Number)
				count++;
		// Averages over numeric samples only: values 2, null and 4 give 6 / 2 = 3. With no numbers
		// it returns null instead of dividing by zero.
		return count == 0 ? null : getTotal(index) / count;
	}

	/** The maximum rendered as plain text ("-" when there is no value). */
	public String renderMetricMaximum(int index)
	{
		return _definition.getDefinition(index).getRenderer().render(getMaximum(index), PlainContext.INSTANCE);
	}

	private final MetricSetDefinition _definition;
	private final IMetricSet _set;
}
