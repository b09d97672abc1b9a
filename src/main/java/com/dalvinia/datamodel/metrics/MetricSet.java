/*
 * Keeps a set's samples in arrival order and tells registered listeners of each added sample.
 * Serialization keeps the samples but not the listeners.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A stored metric set; listeners are not stored. */
public class MetricSet implements IMetricSet, Serializable
{
	public MetricSet(int set_id)
	{
		_set_id = set_id;
	}

	public int getSetId()
	{
		return _set_id;
	}

	public List<ISample> getSamples()
	{
		// Returns the list itself, not a copy; MetricSetDefinition.removeDefinitionsExcept
		// replaces samples through it.
		return _samples;
	}

	public ISample getLastSample()
	{
		return _samples.isEmpty() ? null : _samples.get(_samples.size() - 1);
	}

	public void addSample(ISample sample)
	{
		_samples.add(sample);
		// The listener list stays null until the first listener is added; it is also null after
		// deserialization, because the field is transient.
		if (_listeners != null)
			for (MetricSetListener listener : _listeners)
				listener.sampleAdded(this, sample);
	}

	public synchronized void addMetricSetListener(MetricSetListener listener)
	{
		if (_listeners == null)
			_listeners = new CopyOnWriteArrayList<MetricSetListener>();
		_listeners.add(listener);
	}

	public synchronized void removeMetricSetListener(MetricSetListener listener)
	{
		if (_listeners != null)
			_listeners.remove(listener);
	}

	private static final long serialVersionUID = 1L;

	private final int _set_id;
	private final List<ISample> _samples = new ArrayList<ISample>();
	private transient List<MetricSetListener> _listeners;
}
