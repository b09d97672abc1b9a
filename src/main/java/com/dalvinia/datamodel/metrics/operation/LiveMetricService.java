package com.dalvinia.datamodel.metrics.operation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Delivers the samples of the running test as they arrive: they are stored in the test's result
 * and passed to the subscribers of their set. At most one service is active at a time.
 */
public class LiveMetricService
{
	public LiveMetricService(LoadtestResult test)
	{
		_test = test;
	}

	/** The service of the running test, or null. */
	public static LiveMetricService getActiveInstance()
	{
		return _active;
	}

	/** Makes this the active service. */
	public void activate()
	{
		_active = this;
	}

	/** Ends this service (when active, no service is active afterwards). */
	public void deactivate()
	{
		if (_active == this)
			_active = null;
	}

	public LoadtestResult getTest()
	{
		return _test;
	}

	public MetricSetMap getLiveSetMap()
	{
		return _test.getMetricSetMap();
	}

	public void subscribeTo(int set_id, MetricSetListener listener)
	{
		_subscribers.computeIfAbsent(set_id, id -> new CopyOnWriteArrayList<MetricSetListener>()).add(listener);
	}

	public void unsubscribeFrom(int set_id, MetricSetListener listener)
	{
		List<MetricSetListener> list = _subscribers.get(set_id);
		if (list != null)
			list.remove(listener);
	}

	/** Stores a sample of the set and tells the set's subscribers. */
	public void publish(int set_id, ISample sample)
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			_test.addSample(set_id, sample);
		}
		List<MetricSetListener> list = _subscribers.get(set_id);
		if (list != null)
			for (MetricSetListener listener : list)
				listener.sampleAdded(getLiveSetMap().getSet(set_id), sample);
	}

	private static volatile LiveMetricService _active;

	private final LoadtestResult _test;
	private final Map<Integer, List<MetricSetListener>> _subscribers = new ConcurrentHashMap<Integer, List<MetricSetListener>>();
}
