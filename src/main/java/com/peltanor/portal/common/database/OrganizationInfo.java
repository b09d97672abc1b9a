/*
 * Holds an organization's id, name and storage bucket as immutable public fields; S3Path.org
 * builds the organization's folder from the id and bucket.
 */
package com.peltanor.portal.common.database;

/**
 * An organization of the portal account, where test results are shared.
 */
public class OrganizationInfo
{
    public final int _id;
    public final String _name;
    /** The storage bucket of the organization's files. */
    public final String _bucket;

    public OrganizationInfo(int id, String name, String bucket)
    {
        _id = id;
        _name = name;
        _bucket = bucket;
    }

    public int getId()
    {
        return _id;
    }
}
