/*
 * Implements the project's S3 storage operations on top of the AWS SDK v1 client. Each public
 * operation makes sure the client exists, builds an SDK request from its arguments, calls the
 * client, and converts any result into the project's own types. Every SDK or argument failure
 * inside these operations is caught and rethrown as whatever the shared exception normalizer
 * returns. Multipart uploads keep per-upload state in a map keyed by upload ID.
 * initiateMultipartUpload must therefore run on the same adapter instance before uploadPart or
 * completeMultipartUpload, and both completion and cleanup remove that state.
 */
package com.dalvinia.cloud.abstraction.v1;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.BaseAwsAdapter;
import com.dalvinia.cloud.abstraction.S3Operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * AWS SDK v1 based implementation of S3Operations.
 * Provides Amazon S3 object storage operations using the AWS SDK v1.
 *
 */
public class S3V1Adapter extends BaseAwsAdapter implements S3Operations {

    /**
     * Not final because it is built eagerly by the key-based constructor or lazily by initialize,
     * and cleanup sets it back to null so a later initialize can rebuild it.
     */
    private AmazonS3Client s3Client;
    private final AwsExceptionNormalizer exceptionNormalizer;
    private final String region;
    /**
     * Null unless the key-based constructor ran; initialize uses it to choose static credentials
     * over the default provider chain.
     */
    private AWSCredentials credentials;
    /**
     * Maps each upload ID to its bucket, key and recorded part ETags. initiateMultipartUpload adds
     * entries, and they are removed on successful completion or when cleanup clears the map; after
     * that, those IDs are rejected as unknown.
     */
    private final Map<String, MultipartUploadContext> multipartUploads = new HashMap<>();

    public S3V1Adapter() {
        // Delegates with us-east-1 as the region and leaves credentials null, so the default
        // provider chain is used when the client is built.
        this("us-east-1");
    }

    public S3V1Adapter(String region) {
        this.region = region;
        // The client is not built here; it stays null until initialize runs.
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
    }

    public S3V1Adapter(String accessKey, String secretKey, String region) {
        this.region = region;
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
        this.credentials = new BasicAWSCredentials(accessKey, secretKey);
        // Because the client is built here, initialize later finds it present and skips its own
        // build.
        this.s3Client = (AmazonS3Client) AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withRegion(region)
                .build();
    }

    @Override
    protected void initialize() {
        // The null check keeps any existing client, including one built by the key-based
        // constructor, and builds one only when none exists.
        if (s3Client == null) {
            this.s3Client = (AmazonS3Client) AmazonS3ClientBuilder.standard()
                    .withCredentials(credentials != null
                            ? new AWSStaticCredentialsProvider(credentials)
                            : DefaultAWSCredentialsProviderChain.getInstance())
                    .withRegion(region)
                    .build();
        }
    }

    @Override
    protected void cleanup() {
        if (s3Client != null) {
            // Shutting down releases the client's resources, and nulling the field lets a later
            // initialize build a fresh client.
            s3Client.shutdown();
            s3Client = null;
        }
        // Pending multipart uploads are only forgotten locally; no abort request is sent for them.
        multipartUploads.clear();
    }

    @Override
    public String getServiceName() {
        return "S3";
    }

    @Override
    public String getSdkVersion() {
        return "1.12.791";
    }

    @Override
    public boolean isHealthy() {
        try {
            // Any failure, including failure to build the client, yields false rather than an
            // exception.
            ensureInitialized();
            // Listing buckets needs both network access and valid credentials, so success shows
            // both are in place.
            s3Client.listBuckets(); // Simple operation to test connectivity
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public void putObject(String bucket, String key, InputStream data, ObjectMetadata metadata) {
        ensureInitialized();
        try {
            // Null metadata becomes an empty SDK metadata object; see convertMetadata.
            com.amazonaws.services.s3.model.ObjectMetadata s3Metadata = convertMetadata(metadata);
            
            // The stream is handed to the SDK as is, and the request carries no length unless the
            // metadata supplied a positive content length.
            PutObjectRequest request = new PutObjectRequest(bucket, key, data, s3Metadata);
            s3Client.putObject(request);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void putObject(String bucket, String key, Path filePath, ObjectMetadata metadata) {
        ensureInitialized();
        try {
            File file = filePath.toFile();
            com.amazonaws.services.s3.model.ObjectMetadata s3Metadata = convertMetadata(metadata);
            
            // The file constructor lets the SDK read the file itself; metadata is attached
            // afterwards because this constructor does not take any.
            PutObjectRequest request = new PutObjectRequest(bucket, key, file);
            request.setMetadata(s3Metadata);
            s3Client.putObject(request);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public InputStream getObject(String bucket, String key) {
        ensureInitialized();
        try {
            GetObjectRequest request = new GetObjectRequest(bucket, key);
            com.amazonaws.services.s3.model.S3Object object = s3Client.getObject(request);
            // The returned stream is backed by the open HTTP response, so the caller owns it and
            // must close it.
            return object.getObjectContent();

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void getObject(String bucket, String key, Path targetPath) {
        ensureInitialized();
        try {
            GetObjectRequest request = new GetObjectRequest(bucket, key);
            // The SDK writes the object body straight to the target file.
            s3Client.getObject(request, targetPath.toFile());

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void deleteObject(String bucket, String key) {
        ensureInitialized();
        try {
            DeleteObjectRequest request = new DeleteObjectRequest(bucket, key);
            s3Client.deleteObject(request);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public List<S3Object> listObjects(String bucket, String prefix) {
        ensureInitialized();
        try {
            ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket);
            // A null prefix and an empty prefix both list the whole bucket.
            if (prefix != null && !prefix.isEmpty()) {
                request.withPrefix(prefix);
            }

            List<S3Object> objects = new ArrayList<>();
            ListObjectsV2Result result;

            // Pages are fetched until the service reports no more. With 2,500 keys and the default
            // page size of 1,000, this makes three calls returning 1,000, 1,000 and 500 summaries,
            // all gathered into one list.
            do {
                result = s3Client.listObjectsV2(request);

                for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                    objects.add(convertObjectSummary(objectSummary));
                }

                // Carrying the continuation token forward in the same request object makes the
                // next call fetch the following page; the last page's token is never used because
                // the loop stops.
                request.setContinuationToken(result.getNextContinuationToken());
            } while (result.isTruncated());

            return objects;

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void createBucket(String bucketName) {
        ensureInitialized();
        try {
            CreateBucketRequest request = new CreateBucketRequest(bucketName);
            // Only buckets outside us-east-1 get a private canned ACL and an explicit region on
            // the request; a us-east-1 bucket is created with a bare request.
            if (!"us-east-1".equals(region)) {
                request.withCannedAcl(CannedAccessControlList.Private);
                request.setRegion(region);
            }
            s3Client.createBucket(request);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void deleteBucket(String bucketName) {
        ensureInitialized();
        try {
            DeleteBucketRequest request = new DeleteBucketRequest(bucketName);
            s3Client.deleteBucket(request);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public List<String> listBuckets() {
        ensureInitialized();
        try {
            List<Bucket> buckets = s3Client.listBuckets();
            // Only the names are kept; the other fields of each SDK bucket are dropped.
            return buckets.stream()
                    .map(Bucket::getName)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public String initiateMultipartUpload(String bucket, String key) {
        ensureInitialized();
        try {
            InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
            InitiateMultipartUploadResult result = s3Client.initiateMultipartUpload(request);
            
            // The service-issued ID is both the return value and the map key that later part and
            // completion calls look up.
            String uploadId = result.getUploadId();
            multipartUploads.put(uploadId, new MultipartUploadContext(bucket, key, uploadId));
            
            return uploadId;

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void uploadPart(String uploadId, int partNumber, InputStream data) {
        ensureInitialized();
        try {
            // The local context lookup both validates the ID and supplies the bucket and key,
            // which callers do not pass again.
            MultipartUploadContext context = multipartUploads.get(uploadId);
            if (context == null) {
                // This is thrown inside the try, so it also goes through the exception normalizer
                // before reaching the caller.
                throw new IllegalArgumentException("Unknown upload ID: " + uploadId);
            }

            // Read the data into a byte array to get content length
            byte[] buffer = readInputStream(data);
            
            // The in-memory copy gives an exact part size, but the whole part is held in memory
            // before sending; a 6 MiB part occupies 6 MiB here.
            UploadPartRequest request = new UploadPartRequest()
                    .withBucketName(context.bucket)
                    .withKey(context.key)
                    .withUploadId(uploadId)
                    .withPartNumber(partNumber)
                    .withInputStream(new ByteArrayInputStream(buffer))
                    .withPartSize(buffer.length);

            UploadPartResult result = s3Client.uploadPart(request);
            
            PartETag partETag = new PartETag();
            partETag.setPartNumber(partNumber);
            partETag.setEtag(result.getETag());
            
            // Entries are keyed by part number, so re-uploading the same number replaces the
            // earlier ETag. Completion does not read this map; it uses the list passed to it.
            context.parts.put(partNumber, partETag);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void uploadPart(String uploadId, int partNumber, Path filePath, long offset, long length) {
        ensureInitialized();
        try {
            MultipartUploadContext context = multipartUploads.get(uploadId);
            if (context == null) {
                throw new IllegalArgumentException("Unknown upload ID: " + uploadId);
            }

            // The SDK reads the part straight from the file with nothing buffered here. For
            // example, offset 5,242,880 with length 5,242,880 sends bytes 5,242,880 through
            // 10,485,759 as this part.
            UploadPartRequest request = new UploadPartRequest()
                    .withBucketName(context.bucket)
                    .withKey(context.key)
                    .withUploadId(uploadId)
                    .withPartNumber(partNumber)
                    .withFile(filePath.toFile())
                    .withFileOffset(offset)
                    .withPartSize(length);

            UploadPartResult result = s3Client.uploadPart(request);
            
            PartETag partETag = new PartETag();
            partETag.setPartNumber(partNumber);
            partETag.setEtag(result.getETag());
            
            context.parts.put(partNumber, partETag);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public void completeMultipartUpload(String uploadId, List<PartETag> parts) {
        ensureInitialized();
        try {
            // The bucket and key come from the stored context, not from the caller.
            MultipartUploadContext context = multipartUploads.get(uploadId);
            if (context == null) {
                throw new IllegalArgumentException("Unknown upload ID: " + uploadId);
            }

            List<com.amazonaws.services.s3.model.PartETag> s3Parts = new ArrayList<>();
            // Converts the caller's parts to SDK part-number and ETag pairs, keeping the order
            // given.
            for (PartETag part : parts) {
                s3Parts.add(new com.amazonaws.services.s3.model.PartETag(part.getPartNumber(), part.getEtag()));
            }

            CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(
                    context.bucket, context.key, uploadId, s3Parts);
                    
            s3Client.completeMultipartUpload(request);
            // State is dropped only after the service accepts completion, so a failed completion
            // keeps the context and the call can be retried.
            multipartUploads.remove(uploadId);

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    @Override
    public String generatePresignedUrl(String bucket, String key, Duration expiration) {
        ensureInitialized();
        try {
            // The expiry is an absolute wall-clock time: a 15-minute duration requested at time T
            // expires at T plus 900,000 ms.
            Date expirationDate = new Date(System.currentTimeMillis() + expiration.toMillis());
            GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucket, key)
                    .withMethod(HttpMethod.GET)
                    .withExpiration(expirationDate);

            // The SDK signs the URL locally from the client's credentials, without sending any
            // request to S3.
            URL presignedUrl = s3Client.generatePresignedUrl(request);
            return presignedUrl.toString();

        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }

    /**
     * Convert ObjectMetadata to AWS SDK v1 ObjectMetadata
     */
    private com.amazonaws.services.s3.model.ObjectMetadata convertMetadata(ObjectMetadata metadata) {
        // Starts empty, so null metadata or null fields simply leave the SDK defaults in place.
        com.amazonaws.services.s3.model.ObjectMetadata s3Metadata = new com.amazonaws.services.s3.model.ObjectMetadata();
        
        if (metadata != null) {
            if (metadata.getContentType() != null) {
                s3Metadata.setContentType(metadata.getContentType());
            }
            // A length of zero or less is treated as unknown and left unset, so an empty object's
            // zero length is not passed on from here.
            if (metadata.getContentLength() > 0) {
                s3Metadata.setContentLength(metadata.getContentLength());
            }
            if (metadata.getContentEncoding() != null) {
                s3Metadata.setContentEncoding(metadata.getContentEncoding());
            }
            if (metadata.getCacheControl() != null) {
                s3Metadata.setCacheControl(metadata.getCacheControl());
            }
            if (metadata.getContentDisposition() != null) {
                s3Metadata.setContentDisposition(metadata.getContentDisposition());
            }
            if (metadata.getUserMetadata() != null) {
                // The user metadata map is passed straight to the SDK setter.
                s3Metadata.setUserMetadata(metadata.getUserMetadata());
            }
        }
        
        return s3Metadata;
    }

    /**
     * Convert AWS SDK v1 S3ObjectSummary to our S3Object
     */
    private S3Object convertObjectSummary(S3ObjectSummary summary) {
        S3Object s3Object = new S3Object();
        s3Object.setBucket(summary.getBucketName());
        s3Object.setKey(summary.getKey());
        s3Object.setSize(summary.getSize());
        // Converts the SDK Date to an Instant for the project's object type.
        s3Object.setLastModified(summary.getLastModified().toInstant());
        s3Object.setEtag(summary.getETag());
        s3Object.setStorageClass(summary.getStorageClass());
        
        return s3Object;
    }

    /**
     * Read all bytes from InputStream
     */
    private byte[] readInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Reads in 16 KiB chunks. A 40,000-byte stream takes reads of up to 16,384, 16,384 and
        // 7,232 bytes, then a -1 ends the loop; short reads are appended as they arrive.
        byte[] data = new byte[16384];
        int nRead;
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        // The stream is read to its end but is not closed here.
        return buffer.toByteArray();
    }

    /**
     * Internal class to track multipart upload state
     */
    private static class MultipartUploadContext {
        /**
         * Fixed at initiation, so later calls use these values instead of asking the caller for
         * the bucket and key again.
         */
        final String bucket;
        final String key;
        final String uploadId;
        /**
         * Maps each part number to the ETag reported when uploadPart sent it.
         */
        final Map<Integer, PartETag> parts = new HashMap<>();

        MultipartUploadContext(String bucket, String key, String uploadId) {
            this.bucket = bucket;
            this.key = key;
            this.uploadId = uploadId;
        }
    }
}
