/*
 * Describes an engine machine to start from an EC2 image with an instance type. A recipe is built
 * either blank for an account and then filled through the setters, or from an image EC2 returned,
 * taking its id, name, public flag and version tag. The launcher reads the image id and instance
 * type into its run request.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.UUID;

import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Tag;
import com.dalvinia.util.Version;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * Starts an engine from an Amazon machine image (AMI) with an instance type.
 */
public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe
{
    /** A new custom recipe of the account. */
    public AmazonAMICloudMachineLaunchRecipe(String account_id)
    {
        // The account id is fixed for the recipe's life; only the image fields can change
        // afterwards.
        _account_id = account_id;
    }

    /** A recipe of a published load engine image; its version is the image's version tag. */
    public AmazonAMICloudMachineLaunchRecipe(Image image)
    {
        // Recipes built from an image get an empty account id and a fresh key.
        this("");
        _id = image.getImageId();
        _name = image.getName();
        // getPublic may give null, which counts as not public.
        _public = Boolean.TRUE.equals(image.getPublic());
        // Stays a null-valued version when no tag matches; with several matching tags the last one
        // wins.
        _version = new Version(null);
        for (Tag tag : image.getTags())
            if (Ec2Controller.VERSION_TAG.equals(tag.getKey()))
                _version = new Version(tag.getValue());
    }

    /** The id that stays the same when the recipe is edited. */
    public String getKey()
    {
        return _key;
    }

    public String getAccountId()
    {
        return _account_id;
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public boolean getPublic()
    {
        return _public;
    }

    @Override
    public Version getSoftwareVersion()
    {
        return _version;
    }

    public void setSoftwareVersion(Version version)
    {
        _version = version;
    }

    /** The EC2 instance type value ("c1.medium"); null when not chosen. */
    public String getInstanceType()
    {
        return _instance_type;
    }

    public void setInstanceType(String type)
    {
        _instance_type = type;
    }

    @Override
    public String toString()
    {
        return _name + " (" + _id + ")";
    }

    /**
     * Random per object and final, so edits through the setters keep it, while two recipes built
     * from the same image still differ.
     */
    private final String _key = UUID.randomUUID().toString();
    private final String _account_id;
    private String _id;
    private String _name;
    private boolean _public;
    private Version _version;
    private String _instance_type;
    private static final long serialVersionUID = 1L;
}
