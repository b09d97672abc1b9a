/*
 * Supplies the built-in HTTP engine recipe for an account. It builds an EC2 image description by
 * hand from the configured image id, a name holding the region code, a public flag and the engine
 * version tag. It wraps this in a recipe, so the recipe reads its version from the tag like any
 * image EC2 returns.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.Collections;
import java.util.List;

import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Tag;

/**
 * The HTTP engines: a public stock image that the launch's user data turns into a load engine.
 * The image is the setting "wpicore.ec2.http_engine.image" (none unless set, so a launch fails
 * in EC2).
 */
public class UserDataEngines
{
    public static List<AmazonAMICloudMachineLaunchRecipe> getUserDataEngines(AmazonConfiguration account)
    {
        Image image = new Image().withImageId(System.getProperty("wpicore.ec2.http_engine.image", ""))
            .withName("HTTP Load Engine (" + account.getRegion().getName() + ")").withPublic(true)
            .withTags(new Tag(Ec2Controller.VERSION_TAG, ENGINE_VERSION));
        // An unmodifiable one-element list; each call makes a new recipe with a new key.
        return Collections.singletonList(new AmazonAMICloudMachineLaunchRecipe(image));
    }

    /**
     * Written as the version tag, so the recipe's software version reads 1.0.
     */
    static final String ENGINE_VERSION = "1.0";
}
