/*
 * Declares the calls the program makes to the portal. They cover account registration and login,
 * licence lookup, activation, validation and upgrades, and software upgrade recommendations. They
 * also cover the organizations, upload credentials and result records used when sharing test
 * results. Results come back as plain value objects from this package and its upgrades subpackage.
 */
package com.peltanor.portal.common.database;

import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.peltanor.portal.common.webservice.ClientException;
import com.peltanor.portal.common.webservice.UploadCredentials;

/**
 * The vendor portal's web service, as the program calls it. Each call may throw
 * {@link ClientException} when the portal can't be reached or answers with an error.
 */
public interface PortalServiceDatabase
{
    Boolean createRegistration(String email, String password, String display_name, boolean subscribe);

    Boolean login(String username, String password);

    long getDemoTimeRemaining(String portal_id, String installation_id, int license_version);

    LicenseMetaData2[] getAvailableLicenses2();

    /** @return the upgrade of an installed licence for a licence version, or null. */
    LicenseMetaData2 getLicenseUpgrade2(byte[] license, int license_version);

    byte[] getActivatedLicenseKey(String serial, String username, String hostname, String user_id);

    ValidationResult validateLicense(byte[] license);

    /** @return what to do to get a release newer than the given version, or null when there is none. */
    UpgradeRecommendation getUpgradeRecommendation(String version);

    OrganizationInfo[] getOrganizationInfos();

    /**
     * Takes the id of an OrganizationInfo from getOrganizationInfos, the same kind of id
     * createTestResult takes.
     */
    UploadCredentials getS3UploadPermission(int organization_id);

    /**
     * The organization_id here is of the same kind that getS3UploadPermission takes for the
     * upload.
     */
    void createTestResult(int organization_id, int project_id, long start_time, long stop_time, String results_url,
        String report_url, int max_users, long cost, String name);
}
