/*
 * Checks the cloud accounts that an assignment would need by running one read-only query per
 * datacenter that has launches due, each in an EngineJobQueue task; awaitCompletion then reports
 * each datacenter as one completed or failed step.
 */
package com.webperfcenter.trainer.model.engines;

import com.dalvinia.util.progress.ConcurrentStepProgressListener;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Checks, without launching anything, that each datacenter a profile would launch cloud engines
 * in has a saved account the cloud accepts; one step per datacenter.
 */
public class CloudEngineConfigurationValidator
{
	/** @param profile the profile checked (its assignment is given to configure) */
	public CloudEngineConfigurationValidator(LoadProfile profile)
	{
	}

	public void configure(EngineAssignmentConfiguration config)
	{
		// Only datacenters that still need launches are checked; one whose wanted engines already
		// exist is skipped.
		for (final CloudDatacenter datacenter : CloudEngineLaunchPool.countLaunches(config).keySet())
			_queue.submit(() ->
			{
				// A missing account throws from connect and a refused one throws from the query,
				// both inside the task, so either becomes a failed step rather than an exception
				// from configure; the answer is discarded.
				CloudEngineLaunchPool.connect(datacenter).getClient().describeAvailabilityZones();
				return null;
			});
	}

	public void awaitCompletion(ConcurrentStepProgressListener listener) throws Exception
	{
		_queue.awaitCompletion(listener);
	}

	private final EngineJobQueue _queue = new EngineJobQueue();
}
