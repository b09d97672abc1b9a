/*
 * Immutable storage location built by chaining: org gives the organization's folder, and results
 * and append add segments, each returning a new S3Path. The bucket and key are read separately for
 * storage calls, or joined into a URL on the configured endpoint.
 */
package com.peltanor.portal.common.database.controller;

import com.peltanor.portal.common.database.OrganizationInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A place in storage: a bucket and a key made of path segments. Its URL is path-style on the
 * storage endpoint (system property "s3.endpoint", default this machine).
 */
public class S3Path
{
    private final String _bucket;
    private final String _key;

    private S3Path(String bucket, String key)
    {
        _bucket = bucket;
        _key = key;
    }

    /** The folder of an organization's files. */
    public static S3Path org(OrganizationInfo organization)
    {
        return new S3Path(organization._bucket, "org" + organization.getId());
    }

    /** The folder of the organization's test results. */
    public S3Path results()
    {
        return append("results");
    }

    public S3Path append(String segment)
    {
        // An empty key takes the segment with no leading slash. For example, organization id 7
        // gives key "org7", and results() on it gives "org7/results".
        return new S3Path(_bucket, _key.isEmpty() ? segment : _key + "/" + segment);
    }

    public S3Path append(File file)
    {
        return append(file.getName());
    }

    public String getBucketName()
    {
        return _bucket;
    }

    public String asS3Key()
    {
        return _key;
    }

    public URL asURL()
    {
        try
        {
            // Endpoint, bucket and key are joined with slashes; the key's segments are not
            // URL-encoded.
            return new URL(System.getProperty("s3.endpoint", "http://127.0.0.1:9000") + "/" + _bucket + "/" + _key);
        }
        catch (MalformedURLException e)
        {
            // A malformed endpoint property surfaces as an unchecked exception at each call rather
            // than a checked one.
            throw new IllegalStateException(e);
        }
    }
}
