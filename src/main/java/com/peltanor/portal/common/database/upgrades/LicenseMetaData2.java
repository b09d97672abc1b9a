/*
 * Adds to the licence record the serial of the licence it upgrades; the portal interface returns
 * this type for available licences and licence upgrades.
 */
package com.peltanor.portal.common.database.upgrades;

/**
 * A licence on the portal account, with whether it upgrades another.
 */
public class LicenseMetaData2 extends LicenseMetaData
{
    /** The serial this licence upgrades, or null. */
    public final String upgrades_serial;

    public LicenseMetaData2(String serial, String description, int minimum_software_version, int maximum_software_version, String upgrades_serial)
    {
        super(serial, description, minimum_software_version, maximum_software_version);
        this.upgrades_serial = upgrades_serial;
    }
}
