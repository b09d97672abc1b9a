/*
 * Immutable pair of access key and secret key, returned by getS3UploadPermission for one
 * organization's uploads.
 */
package com.peltanor.portal.common.webservice;

/**
 * Temporary storage credentials the portal grants for uploading a test result.
 */
public class UploadCredentials
{
    public final String _access_key;
    public final String _secret_key;

    public UploadCredentials(String access_key, String secret_key)
    {
        _access_key = access_key;
        _secret_key = secret_key;
    }
}
