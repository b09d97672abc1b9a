/*
 * Uploads one file as one S3 object. It builds a short-lived client per upload and shuts it down
 * afterwards, even when the upload fails. The client settings are shared with the folder uploader
 * through createClient. The endpoint comes from a system property, path-style addressing is on,
 * and chunked encoding is off.
 */
package com.dalvinia.commandline;

import java.io.File;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.webperfcenter.util.Debug;

/**
 * Uploads one file to an S3 bucket under a key. The S3 endpoint is the system property
 * "s3.endpoint" (default http://127.0.0.1:9000, where stubs/ UploadReceiverStandIn is started),
 * addressed path-style with plain (not chunked) request bodies so simple S3 stand-ins understand it. A failure throws the
 * SDK's AmazonClientException.
 */
public class S3FileUploader
{
    public S3FileUploader(AWSCredentials credentials, String bucket, String key, File file)
    {
        _credentials = credentials;
        _bucket = bucket;
        _key = key;
        _file = file;
    }

    public void execute()
    {
        // A new client for each execute call. The finally block releases its connections whether
        // putObject succeeds or throws.
        AmazonS3 s3 = createClient(_credentials);
        try
        {
            // Any SDK exception propagates to the caller after the client is shut down, and the
            // log line is written only on success.
            s3.putObject(_bucket, _key, _file);
            Debug.log.out("S3FileUploader - uploaded " + _file + " to " + _bucket + "/" + _key);
        }
        finally
        {
            s3.shutdown();
        }
    }

    /** A client for the configured endpoint, with path-style bucket addresses. */
    static AmazonS3 createClient(AWSCredentials credentials)
    {
        // A fixed region, us-east-1, is given alongside the custom endpoint because the builder
        // needs one for request signing.
        return AmazonS3ClientBuilder.standard()
            .withCredentials(new AWSStaticCredentialsProvider(credentials))
            .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                System.getProperty(ENDPOINT_PROPERTY, "http://127.0.0.1:9000"), "us-east-1"))
            .withPathStyleAccessEnabled(true)
            .withChunkedEncodingDisabled(true)
            .build();
    }

    /**
     * Package-visible so tests and the folder uploader can refer to the same property name.
     */
    static final String ENDPOINT_PROPERTY = "s3.endpoint";

    private final AWSCredentials _credentials;
    private final String _bucket;
    private final String _key;
    private final File _file;
}
