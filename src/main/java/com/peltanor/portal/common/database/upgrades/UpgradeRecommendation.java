/*
 * Pairs a software step with the licences it needs, as returned for a version check. The nested
 * SoftwareUpgrade holds the release name, its version number and the Action the user must take to
 * reach it.
 */
package com.peltanor.portal.common.database.upgrades;

/**
 * What the portal recommends for a newer release: the software step and the licences it needs.
 */
public class UpgradeRecommendation
{
    /** What the user has to do to get the new release. */
    public enum Action
    {
        NONE, PURCHASE, UPGRADE, LOGIN
    }

    /** The release and the step to it. */
    public static class SoftwareUpgrade
    {
        public final String _release_name;
        /**
         * An int version, while getUpgradeRecommendation receives the installed version as a
         * String.
         */
        public final int _update_version;
        public final Action _action;

        public SoftwareUpgrade(String release_name, int update_version, Action action)
        {
            _release_name = release_name;
            _update_version = update_version;
            _action = action;
        }
    }

    public final SoftwareUpgrade software_upgrade;
    public final LicenseUpgradeRecommendation license_upgrade;

    public UpgradeRecommendation(SoftwareUpgrade software_upgrade, LicenseUpgradeRecommendation license_upgrade)
    {
        this.software_upgrade = software_upgrade;
        this.license_upgrade = license_upgrade;
    }
}
