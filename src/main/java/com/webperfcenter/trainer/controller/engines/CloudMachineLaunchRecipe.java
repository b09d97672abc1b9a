package com.webperfcenter.trainer.controller.engines;

/**
 * CloudMachineLaunchRecipe.
 */
public abstract class CloudMachineLaunchRecipe
{
}
