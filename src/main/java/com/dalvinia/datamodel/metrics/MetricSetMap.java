/*
 * Stores every set's samples in one concurrent map keyed by set id, mirroring a definition tree.
 * addSets creates empty sets for a whole tree, and addSample creates a set on first use.
 * removeSets and restoreSets let the sets of a subtree be taken out and put back as they were,
 * samples included.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The metric sets of a test, by set id. */
public class MetricSetMap implements Serializable
{
	/** The set with the id, or null. */
	public IMetricSet getSet(int set_id)
	{
		return _sets.get(set_id);
	}

	/** Adds the sample to the set with the id, creating the set when needed. */
	public void addSample(int set_id, ISample sample)
	{
		// computeIfAbsent calls the MetricSet(int) constructor only when the id is new, and on
		// ConcurrentHashMap it is atomic, so two threads adding to a new id share one set.
		_sets.computeIfAbsent(set_id, MetricSet::new).addSample(sample);
	}

	/** Creates the (empty) sets of the definition and of the sets below it, where missing. */
	public void addSets(MetricSetDefinition def)
	{
		// Existing sets and their samples are left alone, so calling this again after the
		// definitions grow only adds the new sets.
		_sets.computeIfAbsent(def.getSetId(), MetricSet::new);
		for (MetricSetDefinition subset : def.getSubsets())
			addSets(subset);
	}

	/** Removes the sets of the definition and of the sets below it; @return the removed sets. */
	public Set<IMetricSet> removeSets(MetricSetDefinition def)
	{
		Set<IMetricSet> removed = new HashSet<IMetricSet>();
		// A definition with no stored set is skipped, but its subsets are still searched.
		MetricSet set = _sets.remove(def.getSetId());
		if (set != null)
			removed.add(set);
		for (MetricSetDefinition subset : def.getSubsets())
			removed.addAll(removeSets(subset));
		return removed;
	}

	/** Puts back sets removed by {@link #removeSets}; @return them. */
	public Set<IMetricSet> restoreSets(Set<IMetricSet> sets)
	{
		for (IMetricSet set : sets)
			_sets.put(set.getSetId(), (MetricSet) set);
		return sets;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Concurrent, so samples can be added while other threads read sets.
	 */
	private final Map<Integer, MetricSet> _sets = new ConcurrentHashMap<Integer, MetricSet>();
}
