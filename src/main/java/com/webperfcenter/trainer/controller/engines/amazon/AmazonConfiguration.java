/*
 * Holds one EC2 account's settings: access keys, region, key pair name and the name shown to the
 * user. The name starts as "Amazon " plus the region code, and differentiate makes it unique among
 * accounts. The region gives the datacenter recipes are chosen for and, through AmazonConnection,
 * the region the client signs for. The account also creates the launchers that start engines with
 * these settings.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.List;
import java.util.UUID;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.model.engines.CloudMachineLaunchRecipeProviders;

/**
 * An Amazon EC2 account: its keys, the region engines start in and the key pair they use.
 */
public class AmazonConfiguration extends CloudAccountConfiguration
{
    public AmazonConfiguration()
    {
        // An empty account in us-east-1, to be filled through the setters.
        this("", "", AmazonRegion.US_EAST_1);
    }

    public AmazonConfiguration(String access_key_id, String secret_key, AmazonRegion region)
    {
        _access_key_id = access_key_id;
        _secret_key = secret_key;
        _region = region;
        // US_WEST_2, for example, gives "Amazon us-west-2"; a later setRegion does not rename the
        // account.
        _name = "Amazon " + region.getName();
    }

    /** The id that stays the same when the account is renamed or edited. */
    public String getInternalId()
    {
        return _internal_id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public String getDisplayName()
    {
        return _name;
    }

    public String getAccessKeyId()
    {
        return _access_key_id;
    }

    public void setAccessKeyId(String id)
    {
        _access_key_id = id;
    }

    public String getSecretKey()
    {
        return _secret_key;
    }

    public void setSecretKey(String key)
    {
        _secret_key = key;
    }

    public AmazonRegion getRegion()
    {
        return _region;
    }

    public void setRegion(AmazonRegion region)
    {
        _region = region;
    }

    /** The name of the key pair the engines are started with. */
    public String getSecurityKey()
    {
        return _security_key;
    }

    public void setSecurityKey(String key)
    {
        _security_key = key;
    }

    @Override
    public CloudDatacenter getDatacenter()
    {
        // A new object on each call, built from the vendor "Amazon" and the current region code.
        return new CloudDatacenter("Amazon", _region.getName());
    }

    /**
     * Gives this account a new internal id, then appends " (2)", " (3)" and so on to the base name
     * until no other account shows the same name. With "Amazon eu-west-1" and "Amazon eu-west-1
     * (2)" both taken, the name becomes "Amazon eu-west-1 (3)". Each try is built from the base,
     * not from the previous try.
     */
    @Override
    public void differentiate(List<CloudAccountConfiguration> accounts)
    {
        _internal_id = UUID.randomUUID().toString();
        String base = _name;
        for (int i = 2; taken(accounts); i++)
            _name = base + " (" + i + ")";
    }

    /** A launcher of count engines in this account's datacenter; the listener (may be null) hears of each engine added. */
    public AmazonCloudEngineLauncher createCloudEngineLauncher(CloudMachineLaunchRecipeProviders.Provider provider, int count,
            EngineActivationListener listener)
    {
        return new AmazonCloudEngineLauncher(this, provider, count, listener);
    }

    /**
     * Checks every other account's display name and skips this object by identity, so its own
     * current name does not count as taken.
     */
    private boolean taken(List<CloudAccountConfiguration> accounts)
    {
        for (CloudAccountConfiguration account : accounts)
            if (account != this && account.getDisplayName().equals(_name))
                return true;
        return false;
    }

    /**
     * Random for each new object; differentiate replaces it with a new one.
     */
    private String _internal_id = UUID.randomUUID().toString();
    private String _name;
    private String _access_key_id;
    private String _secret_key;
    private AmazonRegion _region;
    private String _security_key;
    private static final long serialVersionUID = 1L;
}
