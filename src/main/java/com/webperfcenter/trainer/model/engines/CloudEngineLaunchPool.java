/*
 * Runs cloud engine launches as EngineJobQueue tasks, one task per launch call, and hands every
 * engine a launch adds to the shared EngineConnectionPool, so enable tasks start while launches
 * are still running. Static helpers find a datacenter's saved account and count how many engines
 * each enabled cloud rule still lacks. EngineConfigurationApplicator calls launch with those
 * counts, and EngineAssignmentCompletionSequencer waits through getTaskCount and awaitCompletion.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.LinkedHashMap;
import java.util.Map;

import com.amazonaws.services.ec2.model.SecurityGroup;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;
import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.EngineActivationListenerAdapter;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConnection;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller;
import com.webperfcenter.trainer.controller.engines.amazon.UserDataEngines;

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
		// Everything runs inside the task, the account lookup included, so a missing account or a
		// failed launch becomes a failed step in awaitCompletion, not an exception from launch.
		_queue.submit(() ->
		{
			// launched as the Engines view launches: the HTTP engine image, with the account's key
			// pair, in its engines' security group
			AmazonConfiguration account = account(datacenter);
			// Uses only the first entry of the account's user data engines, with the group found
			// by engineGroup, which may be null.
			CloudMachineLaunchRecipe recipe = UserDataEngines.getUserDataEngines(account).get(0).withSecurityGroup(engineGroup(account));
			account.createCloudEngineLauncher(CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(recipe), count, new EngineActivationListenerAdapter()
			{
				@Override
				public void engineConfigurationAdded(EngineConfiguration engine)
				{
					// Called for each engine the launcher adds; it submits an enable task to the
					// connection pool, which is why that pool must be awaited after this one.
					_connections.connect(engine);
				}
			}).launchEngines(true);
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
		return new AmazonConnection(account(datacenter));
	}

	/** The datacenter's saved cloud account; throws if there is none usable. */
	private static AmazonConfiguration account(CloudDatacenter datacenter)
	{
		// Reads the saved accounts on every call and takes the first Amazon account whose
		// datacenter equals this one.
		for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
			if (account instanceof AmazonConfiguration && datacenter.equals(account.getDatacenter()))
				return (AmazonConfiguration)account;
		throw new IllegalStateException("No cloud account for " + datacenter.getProvider() + " " + datacenter.getRegionName());
	}

	/** The account's group for engines (Ec2Controller.SECURITY_GROUP), or null (the default group) when it has none. */
	private static SecurityGroup engineGroup(AmazonConfiguration account)
	{
		// Opens a fresh connection and lists all of the account's security groups on every launch;
		// the first group named Ec2Controller.SECURITY_GROUP wins.
		for (SecurityGroup group : new AmazonConnection(account).getClient().describeSecurityGroups().getSecurityGroups())
			if (Ec2Controller.SECURITY_GROUP.equals(group.getGroupName()))
				return group;
		return null;
	}

	/**
	 * How many engines each enabled cloud rule still needs launched: those it asks for beyond the
	 * cloud engines already known in its datacenter.
	 */
	static Map<CloudDatacenter, Integer> countLaunches(EngineAssignmentConfiguration config)
	{
		// Insertion order keeps the datacenters in rule order; a null configuration gives an empty
		// map.
		Map<CloudDatacenter, Integer> launches = new LinkedHashMap<CloudDatacenter, Integer>();
		if (config == null)
			return launches;
		for (EngineAssignmentRule rule : config.getRules())
		{
			if (!(rule instanceof CloudEngineAssignmentRule) || !((CloudEngineAssignmentRule)rule).getEnabled())
				continue;
			CloudEngineAssignmentRule cloud = (CloudEngineAssignmentRule)rule;
			int wanted = cloud.getNumberEngines();
			// Every known cloud engine of the datacenter counts, enabled or not: a rule for 3 with
			// 1 known engine needs 2 launches, and with 4 known it needs none.
			for (EngineConfiguration e : EngineConfigurationManager.INSTANCE.getConfigurations())
				if (e instanceof CloudEngineConfiguration && cloud.getDatacenter().equals(((CloudEngineConfiguration)e).getAccount().getDatacenter()))
					wanted--;
			// Rules for the same datacenter add up, and each has already subtracted all known
			// engines: two rules for 3, with 1 known engine, give 2 + 2 = 4 launches.
			if (wanted > 0)
				launches.merge(cloud.getDatacenter(), wanted, Integer::sum);
		}
		return launches;
	}

	private final EngineConnectionPool _connections;
	private final EngineJobQueue _queue = new EngineJobQueue();
}
