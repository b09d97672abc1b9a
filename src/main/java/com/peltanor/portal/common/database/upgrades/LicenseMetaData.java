/*
 * Immutable record of a portal licence: its serial, a description, and the lowest and highest
 * software version it applies to, as ints.
 */
package com.peltanor.portal.common.database.upgrades;

/**
 * A licence on the portal account: its serial, what it is, and the software versions it works with.
 */
public class LicenseMetaData
{
    public final String serial;
    public final String description;
    public final int minimum_software_version;
    public final int maximum_software_version;

    public LicenseMetaData(String serial, String description, int minimum_software_version, int maximum_software_version)
    {
        this.serial = serial;
        this.description = description;
        this.minimum_software_version = minimum_software_version;
        this.maximum_software_version = maximum_software_version;
    }
}
