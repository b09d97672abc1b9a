/*
 * Models the tree of set definitions for a test: each node holds an id, a name and an ordered
 * metric list whose positions index the values in every sample of its set. Lookups walk the tree
 * depth first by id or by parent. removeDefinitionsExcept trims the metric list and rewrites the
 * matching samples, so the positions keep lining up. Subclasses read their subsets with a narrower
 * element type through typedSubsets.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * Defines a metric set: its id (unique in a test), its name, its metrics (a sample holds one
 * value per metric, in this order) and the sets below it (a testcase's pages, a page's
 * transactions...).
 */
public class MetricSetDefinition implements Serializable
{
	public MetricSetDefinition(int set_id, String name, MetricDefinition... metrics)
	{
		_set_id = set_id;
		_name = name;
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list, and
		// removeDefinitionsExcept must shrink this list.
		_metrics = new ArrayList<MetricDefinition>(Arrays.asList(metrics));
	}

	public int getSetId()
	{
		return _set_id;
	}

	public String getName()
	{
		return _name;
	}

	public List<MetricDefinition> getDefinitionList()
	{
		return _metrics;
	}

	public int getNumberDefinitions()
	{
		return _metrics.size();
	}

	public MetricDefinition getDefinition(int index)
	{
		return _metrics.get(index);
	}

	/** The index of the metric in this set, or -1. */
	public int findDefinitionIndex(MetricDefinition metric)
	{
		// Matches by name, since MetricDefinition equality uses only the name.
		return _metrics.indexOf(metric);
	}

	public List<? extends MetricSetDefinition> getSubsets()
	{
		return _subsets;
	}

	public void addSubset(MetricSetDefinition subset)
	{
		_subsets.add(subset);
	}

	/** The index of the subset among this set's subsets, or -1. */
	public int getDefinitionIndex(MetricSetDefinition subset)
	{
		// MetricSetDefinition does not override equals, so this finds only the very same object.
		return _subsets.indexOf(subset);
	}

	/** This set or the one below it with the id, or null. */
	public MetricSetDefinition findDefinition(int set_id)
	{
		// Checks this node first, then each subset depth first in list order, and returns the
		// first match.
		if (_set_id == set_id)
			return this;
		for (MetricSetDefinition subset : _subsets)
		{
			MetricSetDefinition found = subset.findDefinition(set_id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The set directly above the given one, in this tree, or null. */
	public MetricSetDefinition findParent(MetricSetDefinition child)
	{
		for (MetricSetDefinition subset : _subsets)
		{
			// Compares by identity, so a separate definition with the same id is not taken as the
			// child.
			if (subset == child)
				return this;
			MetricSetDefinition found = subset.findParent(child);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Drops every metric not in the list, and its value from each sample of the set (when given),
	 * so sample values stay in step with the metrics.
	 */
	public void removeDefinitionsExcept(List<? extends MetricDefinition> keep, IMetricSet set)
	{
		// Positions are gathered from the old metric list before anything changes, because sample
		// values are looked up by those positions.
		List<Integer> kept = new ArrayList<Integer>();
		// The order follows this set's metrics, not the keep list: with metrics A, B, C and keep
		// C, A, kept is 0, 2.
		for (int i = 0; i < _metrics.size(); i++)
			if (keep.contains(_metrics.get(i)))
				kept.add(i);
		if (set != null)
		{
			for (ListIterator<ISample> it = set.getSamples().listIterator(); it.hasNext();)
			{
				ISample sample = it.next();
				Object[] values = new Object[kept.size()];
				for (int i = 0; i < values.length; i++)
					values[i] = sample.getMetric(kept.get(i));
				// Each sample is replaced by a new Sample holding only the kept values: a sample
				// with 1, 2, 3 becomes 1, 3.
				it.set(new Sample(sample.getTime(), values));
			}
		}
		// Done last, because trimming first would leave the old positions pointing at the wrong
		// metrics. retainAll matches by name too, leaving A, C.
		_metrics.retainAll(keep);
	}

	@SuppressWarnings("unchecked")
	protected <T extends MetricSetDefinition> List<T> typedSubsets()
	{
		// Unchecked cast: a subclass that uses this must add only subsets of type T, or readers
		// get a ClassCastException later.
		return (List<T>) (List<?>) _subsets;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private static final long serialVersionUID = 1L;

	private final int _set_id;
	private final String _name;
	private final List<MetricDefinition> _metrics;
	private final List<MetricSetDefinition> _subsets = new ArrayList<MetricSetDefinition>();
}
