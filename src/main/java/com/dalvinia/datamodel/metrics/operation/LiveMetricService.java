/*
 * Services are registered through one static volatile field: a test's service calls activate, and
 * callers fetch getActiveInstance. publish stores each sample under the shared lock and then
 * notifies that set's listeners on the publishing thread. Subscriptions belong to one service, so
 * listeners attached to the idle service hear nothing from a later test's service.
 */
package com.dalvinia.datamodel.metrics.operation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;

/**
 * Delivers the samples of the running test as they arrive: they are stored in the test's result
 * and passed to the subscribers of their set. At most one service is active at a time; while no
 * test runs, the idle service is.
 */
public class LiveMetricService
{
	public LiveMetricService(LoadtestResult test)
	{
		_test = test;
	}

	/** The service of the running test, or the idle service when no test runs. */
	public static LiveMetricService getActiveInstance()
	{
		// Read once into a local so the null check and the return see the same value while another
		// thread activates or deactivates.
		LiveMetricService active = _active;
		return active != null ? active : getIdleInstance();
	}

	/**
	 * The service that stands while no test runs: its test has no samples, so views show the
	 * configured engines and servers without live values.
	 */
	public static LiveMetricService getIdleInstance()
	{
		return IdleHolder.IDLE;
	}

	/** Makes this the active service. */
	public void activate()
	{
		// Replaces any other active service without telling it.
		_active = this;
	}

	/** Ends this service (when active, no service is active afterwards). */
	public void deactivate()
	{
		// The identity check lets a stale service deactivate without clearing a newer active one.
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
		// computeIfAbsent creates the list atomically. A listener added twice is notified twice,
		// and unsubscribeFrom removes one entry.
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
		// Listeners run outside the lock, and the copy-on-write list lets them subscribe or
		// unsubscribe during this loop.
		List<MetricSetListener> list = _subscribers.get(set_id);
		if (list != null)
			for (MetricSetListener listener : list)
			{
				// a failing subscriber must not stop the test that publishes
				try
				{
					listener.sampleAdded(getLiveSetMap().getSet(set_id), sample);
				}
				catch (RuntimeException e)
				{
					Debug.log.out("LiveMetricService.publish() - subscriber failed", e);
				}
			}
	}

	/** Builds the idle service on first use. */
	private static class IdleHolder
	{
		/**
		 * Class initialization builds the idle service once, thread-safely, on first access to the
		 * holder.
		 */
		static final LiveMetricService IDLE = new LiveMetricService(new LoadtestResult(new LoadProfile("idle"), null, null));
	}

	private static volatile LiveMetricService _active;

	private final LoadtestResult _test;
	private final Map<Integer, List<MetricSetListener>> _subscribers = new ConcurrentHashMap<Integer, List<MetricSetListener>>();
}
