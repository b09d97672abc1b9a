/*
 * Wraps the array of licences, each able to name a serial it upgrades, that a software upgrade
 * calls for.
 */
package com.peltanor.portal.common.database.upgrades;

/**
 * The licences a software upgrade needs.
 */
public class LicenseUpgradeRecommendation
{
    public final LicenseMetaData2[] licenses;

    public LicenseUpgradeRecommendation(LicenseMetaData2[] licenses)
    {
        this.licenses = licenses;
    }
}
