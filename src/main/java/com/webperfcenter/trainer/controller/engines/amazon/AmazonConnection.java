/*
 * Builds an account's EC2 client on first use and keeps it. The client takes the account's access
 * keys as static credentials, the endpoint from the setting, and the account's region code as its
 * signing region.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;

/**
 * An EC2 client for an account. The endpoint is the setting "wpicore.ec2.endpoint" (this machine
 * unless set).
 */
public class AmazonConnection
{
    public AmazonConnection(AmazonConfiguration account)
    {
        _account = account;
    }

    public AmazonConfiguration getAccount()
    {
        return _account;
    }

    public synchronized AmazonEC2 getClient()
    {
        // Built once, under the lock; keys, region or endpoint changed after the first call do not
        // reach this connection's client.
        if (_client == null)
            _client = AmazonEC2ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(_account.getAccessKeyId(), _account.getSecretKey())))
                .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("wpicore.ec2.endpoint", "http://127.0.0.1:8773"),
                    _account.getRegion().getName()))
                .build();
        return _client;
    }

    @Override
    public String toString()
    {
        // Used in log messages such as Ec2Controller's failure log.
        return _account.getDisplayName();
    }

    private final AmazonConfiguration _account;
    private AmazonEC2 _client;
}
