/*
 * Lists the EC2 regions an account can use; each name is the region code sent to EC2 as signing
 * region and used in the account's default name and datacenter.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * The EC2 regions engines can be started in.
 */
public enum AmazonRegion
{
    US_EAST_1("us-east-1"), US_WEST_1("us-west-1"), US_WEST_2("us-west-2"), EU_WEST_1("eu-west-1"),
    AP_SOUTHEAST_1("ap-southeast-1"), AP_NORTHEAST_1("ap-northeast-1"), SA_EAST_1("sa-east-1");

    AmazonRegion(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    private final String _name;
}
