/*
 * Starts engine machines for an account and turns each started instance into a registered engine.
 * launchEngines runs the launch either on the caller's thread or as an engine task. The launch
 * picks the recipe for the account's datacenter and builds one EC2 run request for all machines.
 * For each instance in the reservation it creates an engine configuration, adds it to the
 * configuration manager and then tells the listener.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.engines.CloudMachineLaunchRecipeProviders;

/**
 * Starts a number of engine machines in an account's datacenter, from the recipe given for that
 * datacenter and with the account's key pair, and adds each as a load engine.
 */
public class AmazonCloudEngineLauncher
{
	/**
	 * Built through AmazonConfiguration.createCloudEngineLauncher; count is both the minimum and
	 * the maximum of the request.
	 */
	AmazonCloudEngineLauncher(AmazonConfiguration account, CloudMachineLaunchRecipeProviders.Provider provider, int count,
			EngineActivationListener listener)
	{
		_account = account;
		_provider = provider;
		_count = count;
		_listener = listener;
	}

	/**
	 * Starts the machines: with wait, before returning (failures are thrown), else on an engine task.
	 */
	public void launchEngines(boolean wait)
	{
		if (wait)
			launch();
		else
			EngineConfigurationManager.INSTANCE.submitEngineTask(this::launch);
	}

	private void launch()
	{
		CloudMachineLaunchRecipe recipe = _provider.getRecipe(_account.getDatacenter());
		// With equal minimum and maximum, EC2 starts all count instances or none.
		RunInstancesRequest request = new RunInstancesRequest().withMinCount(_count).withMaxCount(_count);
		// Only an image recipe sets the image and instance type; any other recipe kind sends the
		// request without them.
		if (recipe instanceof AmazonAMICloudMachineLaunchRecipe)
		{
			AmazonAMICloudMachineLaunchRecipe ami = (AmazonAMICloudMachineLaunchRecipe)recipe;
			request.withImageId(ami.getId()).withInstanceType(ami.getInstanceType());
		}
		if (recipe.getSecurityGroup() != null)
			request.withSecurityGroupIds(recipe.getSecurityGroup().getGroupId());
		if (_account.getSecurityKey() != null)
			request.withKeyName(_account.getSecurityKey());
		// One connection for the whole launch, so all its engines share a single client and later
		// terminate through it.
		AmazonConnection connection = new AmazonConnection(_account);
		for (Instance instance : connection.getClient().runInstances(request).getReservation().getInstances())
		{
			EngineConfiguration engine = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, connection), instance);
			// The engine is added to the manager before the listener hears of it, so the listener
			// can already find it there.
			EngineConfigurationManager.INSTANCE.addConfiguration(engine);
			if (_listener != null)
				_listener.engineConfigurationAdded(engine);
		}
	}

	private final AmazonConfiguration _account;
	private final CloudMachineLaunchRecipeProviders.Provider _provider;
	private final int _count;
	private final EngineActivationListener _listener;
}
