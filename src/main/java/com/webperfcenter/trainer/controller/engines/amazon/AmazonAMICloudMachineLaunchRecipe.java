package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * AmazonAMICloudMachineLaunchRecipe.
 */
public class AmazonAMICloudMachineLaunchRecipe extends com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe
{
}
