package com.webperfcenter.trainer.model.engines;

import java.util.LinkedHashMap;
import java.util.Map;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;
import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConnection;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonEngineIdentifier;

/**
 * Launches the cloud engines a load test still lacks, one task per datacenter; each launched
 * engine is handed to the connection pool.
 */
public class CloudEngineLaunchPool
{
	public CloudEngineLaunchPool(EngineConnectionPool connections)
	{
		_connections = connections;
	}

	public void launch(final CloudDatacenter datacenter, final int count)
	{
		_queue.submit(() ->
		{
			AmazonConnection connection = connect(datacenter);
			for (Instance instance : connection.getClient().runInstances(new RunInstancesRequest().withMinCount(count).withMaxCount(count))
				.getReservation().getInstances())
			{
				EngineConfiguration engine = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, connection), instance);
				EngineConfigurationManager.INSTANCE.addConfiguration(engine);
				_connections.connect(engine);
			}
			return null;
		});
	}

	public int getTaskCount()
	{
		return _queue.getTaskCount();
	}

	public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException
	{
		_queue.awaitCompletion(listener);
	}

	/** A connection with the datacenter's saved cloud account; throws if there is none usable. */
	static AmazonConnection connect(CloudDatacenter datacenter)
	{
		for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
			if (account instanceof AmazonConfiguration && datacenter.equals(account.getDatacenter()))
				return new AmazonConnection((AmazonConfiguration)account);
		throw new IllegalStateException("No cloud account for " + datacenter.getProvider() + " " + datacenter.getRegionName());
	}

	/**
	 * How many engines each enabled cloud rule still needs launched: those it asks for beyond the
	 * cloud engines already known in its datacenter.
	 */
	static Map<CloudDatacenter, Integer> countLaunches(EngineAssignmentConfiguration config)
	{
		Map<CloudDatacenter, Integer> launches = new LinkedHashMap<CloudDatacenter, Integer>();
		if (config == null)
			return launches;
		for (EngineAssignmentRule rule : config.getRules())
		{
			if (!(rule instanceof CloudEngineAssignmentRule) || !((CloudEngineAssignmentRule)rule).getEnabled())
				continue;
			CloudEngineAssignmentRule cloud = (CloudEngineAssignmentRule)rule;
			int wanted = cloud.getNumberEngines();
			for (EngineConfiguration e : EngineConfigurationManager.INSTANCE.getConfigurations())
				if (e instanceof CloudEngineConfiguration && cloud.getDatacenter().equals(((CloudEngineConfiguration)e).getAccount().getDatacenter()))
					wanted--;
			if (wanted > 0)
				launches.merge(cloud.getDatacenter(), wanted, Integer::sum);
		}
		return launches;
	}

	private final EngineConnectionPool _connections;
	private final EngineJobQueue _queue = new EngineJobQueue();
}
