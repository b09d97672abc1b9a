/*
 * Pairs an EC2 instance id with the connection that started it, so an engine can later look up or
 * terminate its instance through the same client.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;

/**
 * Names an engine's EC2 instance and the connection that started it.
 */
public class AmazonEngineIdentifier
{
    public AmazonEngineIdentifier(Instance instance, AmazonConnection connection)
    {
        // Only the id is kept, not the instance description from launch time.
        _instance_id = instance.getInstanceId();
        _connection = connection;
    }

    public String getInstanceId()
    {
        return _instance_id;
    }

    public AmazonConnection getConnection()
    {
        return _connection;
    }

    private final String _instance_id;
    private final AmazonConnection _connection;
}
