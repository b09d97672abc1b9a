package com.peltanor.portal.standin;

import com.peltanor.portal.common.database.OrganizationInfo;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.ValidationResult;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.peltanor.portal.common.webservice.ClientException;
import com.peltanor.portal.common.webservice.UploadCredentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the vendor portal web service, which can't be had here. It keeps accounts registered
 * in this session, has no licences, no organizations and no demo time to give (the program then
 * counts the demo from its own default), knows no licence (so none validates), and refuses to issue
 * licences or upload permissions.
 */
public class PortalStandIn implements PortalServiceDatabase
{
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();

    public Boolean createRegistration(String email, String password, String display_name, boolean subscribe)
    {
        return ACCOUNTS.putIfAbsent(email, password) == null;
    }

    public Boolean login(String username, String password)
    {
        return password != null && password.equals(ACCOUNTS.get(username));
    }

    public long getDemoTimeRemaining(String portal_id, String installation_id, int license_version)
    {
        throw new ClientException("The portal stand-in keeps no demo time", null);
    }

    public LicenseMetaData2[] getAvailableLicenses2()
    {
        return new LicenseMetaData2[0];
    }

    public LicenseMetaData2 getLicenseUpgrade2(byte[] license, int license_version)
    {
        return null;
    }

    public byte[] getActivatedLicenseKey(String serial, String username, String hostname, String user_id)
    {
        throw new ClientException("The portal stand-in issues no licences", null);
    }

    public ValidationResult validateLicense(byte[] license)
    {
        return new ValidationResult(true, false, "unknown license");
    }

    public UpgradeRecommendation getUpgradeRecommendation(String version)
    {
        // The stand-in publishes no releases, so it never knows of a newer one.
        return null;
    }

    public OrganizationInfo[] getOrganizationInfos()
    {
        return new OrganizationInfo[0];
    }

    public UploadCredentials getS3UploadPermission(int organization_id)
    {
        throw new ClientException("The portal stand-in grants no uploads", null);
    }

    public void createTestResult(int organization_id, int project_id, long start_time, long stop_time, String results_url,
        String report_url, int max_users, long cost, String name)
    {
        throw new ClientException("The portal stand-in stores no test results", null);
    }
}
