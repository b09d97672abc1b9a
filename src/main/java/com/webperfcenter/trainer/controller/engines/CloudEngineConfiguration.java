/*
 * Ties an engine configuration to the account that started its machine; subclasses supply how that
 * machine is stopped.
 */
package com.webperfcenter.trainer.controller.engines;

/**
 * An engine on a cloud machine started from a cloud account.
 */
public abstract class CloudEngineConfiguration extends EngineConfiguration
{
    protected CloudEngineConfiguration(CloudAccountConfiguration account)
    {
        _account = account;
    }

    public CloudAccountConfiguration getAccount()
    {
        return _account;
    }

    /** The account and machine, for the engine table. */
    public String getTooltip()
    {
        // Uses the account's display name, so the account must be non-null.
        return _account.getDisplayName() + ": " + getEngineName();
    }

    /** Stops the cloud machine. */
    public abstract void terminate() throws Exception;

    private final CloudAccountConfiguration _account;
}
