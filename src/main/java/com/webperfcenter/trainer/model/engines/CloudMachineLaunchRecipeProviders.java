/*
 * Wraps a single recipe as the Provider that createCloudEngineLauncher takes; the provider ignores
 * the datacenter it is asked about.
 */
package com.webperfcenter.trainer.model.engines;

import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * Makes the providers that tell a cloud engine launcher which machine to start.
 */
public class CloudMachineLaunchRecipeProviders
{
	/** Gives the recipe to launch engines with in a datacenter. */
	public interface Provider
	{
		CloudMachineLaunchRecipe getRecipe(CloudDatacenter datacenter);
	}

	/** A provider that always gives the chosen recipe, whatever the datacenter. */
	public static Provider createFromCloudMachineLaunchRecipe(final CloudMachineLaunchRecipe recipe)
	{
		// Checked here so that a null recipe fails when the provider is created, not later when a
		// launcher asks for it.
		if (recipe == null)
			throw new NullPointerException("recipe");
		return datacenter -> recipe;
	}
}
