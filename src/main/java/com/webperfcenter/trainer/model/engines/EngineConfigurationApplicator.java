/*
 * Applies an assignment in a single configure call. The simulator decides which engines to use,
 * every other enabled engine is disabled straight away, the used engines get enable tasks, and the
 * missing cloud engines get launch tasks. The getters expose both pools so that
 * EngineAssignmentCompletionSequencer can await them; launches feed the same connection pool.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.List;
import java.util.Map;

import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Puts a profile's engine assignment into effect: engines it leaves out are disabled, those it
 * uses are connected, and the cloud engines it still lacks are launched and then connected.
 */
public class EngineConfigurationApplicator
{
	public EngineConfigurationApplicator(LoadProfile profile)
	{
		_simulator = new EngineAssignmentSimulator(profile);
	}

	public void configure(EngineAssignmentConfiguration config)
	{
		_simulator.configure(config);
		List<EngineConfiguration> used = _simulator.getResidualEngines();
		// Disabling happens on the calling thread, before any enable or launch task is submitted.
		for (EngineConfiguration engine : EngineConfigurationManager.INSTANCE.getConfigurations())
			if (!used.contains(engine) && engine.isEnabled())
				engine.disable();
		// Enable tasks are submitted for every used engine, including those already enabled.
		for (EngineConfiguration engine : used)
			_connections.connect(engine);
		for (Map.Entry<CloudDatacenter, Integer> launch : CloudEngineLaunchPool.countLaunches(config).entrySet())
			_launches.launch(launch.getKey(), launch.getValue());
	}

	public CloudEngineLaunchPool getLaunchPool()
	{
		return _launches;
	}

	public EngineConnectionPool getConnectionPool()
	{
		return _connections;
	}

	private final EngineAssignmentSimulator _simulator;
	private final EngineConnectionPool _connections = new EngineConnectionPool();
	/**
	 * Field initializers run in text order, so _connections already exists when this pool is
	 * built; swapping the two lines would pass null.
	 */
	private final CloudEngineLaunchPool _launches = new CloudEngineLaunchPool(_connections);
}
