/*
 * Stands for one engine running on an EC2 instance and reaches it over the network once the
 * instance has a public address. The constructor registers the engine with the cloud engine
 * manager. connect looks the address up in EC2 while it is unknown, caches it, and hands host and
 * engine port to connectTo. terminate asks EC2 to end the instance through the same connection
 * that started it.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.dalvinia.net.hostname.HostPort;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.controller.engines.EngineValidationException;

/**
 * An engine on an EC2 instance; once the instance has an address it is reached like a remote
 * engine on the engine port (the setting "wpicore.ec2.engine.port", 1099 unless set).
 */
public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration
{
    public static final int ENGINE_PORT = Integer.getInteger("wpicore.ec2.engine.port", 1099);

    public AmazonCloudEngineConfiguration(AmazonEngineIdentifier id, Instance instance)
    {
        // The engine belongs to the account of the connection that launched it.
        super(id.getConnection().getAccount());
        _id = id;
        // May be null while the instance is still starting; connect fills it in later.
        _address = instance.getPublicIpAddress();
        EngineConfigurationManager.INSTANCE.getCloudEngineManager().register(this);
    }

    @Override
    public String getEngineName()
    {
        return _id.getInstanceId();
    }

    @Override
    protected EngineMonitor connect() throws EngineValidationException
    {
        if (_address == null)
        {
            try
            {
                // A missing reservation or instance shows up as an index exception and, like any
                // EC2 failure, is reported as the instance not being found.
                _address = _id.getConnection().getClient().describeInstances(new DescribeInstancesRequest().withInstanceIds(_id.getInstanceId()))
                    .getReservations().get(0).getInstances().get(0).getPublicIpAddress();
            }
            catch (RuntimeException e)
            {
                throw new EngineValidationException("Instance " + _id.getInstanceId() + " not found: " + e.getMessage(), e);
            }
        }
        // The instance exists but has no public address yet; a later connect looks it up again.
        if (_address == null)
            throw new EngineValidationException("Instance " + _id.getInstanceId() + " has no address yet", null);
        return connectTo(new HostPort(_address, ENGINE_PORT));
    }

    @Override
    public void terminate()
    {
        _id.getConnection().getClient().terminateInstances(new TerminateInstancesRequest().withInstanceIds(_id.getInstanceId()));
    }

    private final AmazonEngineIdentifier _id;
    /**
     * Volatile, so an address found by one connecting thread is seen by the others, which then
     * skip the lookup.
     */
    private volatile String _address;
}
