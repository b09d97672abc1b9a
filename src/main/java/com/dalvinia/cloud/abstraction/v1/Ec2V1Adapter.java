/*
 * Adapts the generic EC2 operations interface to the AWS SDK v1 EC2 client, so callers work with
 * the abstraction's own models (Ec2Instance, AmiInfo, SecurityGroupInfo, KeyPairInfo) and never
 * with SDK types. Each public operation first calls ensureInitialized(), then builds an SDK
 * request from the caller's spec or filter, sends it through the shared ec2Client field, and maps
 * the SDK response back with the private convert helpers. Any exception raised inside the try
 * block is passed to the exception normalizer, and the exception it returns is thrown. The client
 * is built lazily in initialize() unless a constructor built it already, and cleanup() shuts it
 * down and clears the field so that a later initialize() can rebuild it.
 */
package com.dalvinia.cloud.abstraction.v1;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateImageRequest;
import com.amazonaws.services.ec2.model.CreateImageResult;
import com.amazonaws.services.ec2.model.CreateKeyPairRequest;
import com.amazonaws.services.ec2.model.CreateKeyPairResult;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DeleteKeyPairRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DeregisterImageRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RevokeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.UserIdGroupPair;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.BaseAwsAdapter;
import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * AWS SDK v1 implementation of EC2 operations.
 * 
 * This adapter provides a version-agnostic interface to EC2 operations,
 * allowing switching between SDK v1 and v2 without changing application code.
 * 
 * <p><b>DEPRECATION WARNING:</b> AWS SDK v1 is deprecated and will reach
 * end-of-support on December 31, 2025. Consider migrating to SDK v2.</p>
 */
public class Ec2V1Adapter extends BaseAwsAdapter implements Ec2Operations {
    
    /**
     * Not final because it is built either in the constructor or lazily in initialize(), and it is
     * set back to null by cleanup(); every operation reads it only after ensureInitialized().
     */
    private AmazonEC2 ec2Client;
    private final AwsExceptionNormalizer exceptionNormalizer;
    /**
     * Fixed for the adapter's lifetime and applied to every client this instance builds, including
     * a client rebuilt after cleanup().
     */
    private final String region;
    /**
     * Stays null unless the access-key constructor is used; initialize() checks it to choose
     * between static keys and the default provider chain.
     */
    private AWSCredentials credentials;
    
    /**
     * Creates a new EC2 v1 adapter with default credentials and region.
     */
    public Ec2V1Adapter() {
        // With no argument the adapter targets us-east-1 and, since credentials stay null,
        // resolves credentials through the default provider chain when initialize() runs.
        this("us-east-1");
    }
    
    /**
     * Creates a new EC2 v1 adapter with specified region.
     * 
     * @param region the AWS region
     */
    public Ec2V1Adapter(String region) {
        this.region = region;
        // The client is not built here; it is created on the first initialize() call, so
        // constructing the adapter makes no network or credential lookups.
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
    }
    
    /**
     * Creates a new EC2 v1 adapter with specific credentials.
     * 
     * @param accessKeyId AWS access key ID
     * @param secretAccessKey AWS secret access key
     * @param region the AWS region
     */
    public Ec2V1Adapter(String accessKeyId, String secretAccessKey, String region) {
        this.region = region;
        this.exceptionNormalizer = new AwsV1ExceptionNormalizer();
        
        this.credentials = new BasicAWSCredentials(accessKeyId, secretAccessKey);
        // The client is built eagerly with the static keys. initialize() builds only when
        // ec2Client is null, so this client is kept. After cleanup() sets the field to null, the
        // next initialize() builds again from these keys.
        this.ec2Client = AmazonEC2ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withRegion(region)
                .build();
    }
    
    @Override
    protected void initialize() {
        // Builds only when no client exists, so a client made by the access-key constructor is
        // kept. Static keys are used if present, otherwise the default provider chain, which
        // searches the standard credential sources when the client signs requests.
        if (ec2Client == null) {
            this.ec2Client = AmazonEC2ClientBuilder.standard()
                    .withCredentials(credentials != null
                            ? new AWSStaticCredentialsProvider(credentials)
                            : DefaultAWSCredentialsProviderChain.getInstance())
                    .withRegion(region)
                    .build();
        }
    }
    
    @Override
    protected void cleanup() {
        if (ec2Client != null) {
            // Releases the client's connection resources; nulling the field lets the next
            // initialize() build a fresh client instead of reusing a shut-down one.
            ec2Client.shutdown();
            ec2Client = null;
        }
    }
    
    @Override
    public String getServiceName() {
        return "EC2";
    }
    
    @Override
    public int getMaxInstances() {
        // Always throws, so callers that need an instance limit must not depend on this adapter
        // for it.
        throw new UnsupportedOperationException(
            "AWS SDK v1 is deprecated and will be EOL on December 31, 2025. " +
            "Please use AWS SDK v2 adapter instead. " +
            "The getMaxInstances() method is not implemented in the v1 adapter to encourage migration."
        );
    }
    
    @Override
    public String getSdkVersion() {
        return "1.12.791";
    }
    
    @Override
    public boolean isHealthy() {
        try {
            // Unlike the other operations, initialization sits inside the try here, so a failure
            // to build the client is reported as unhealthy instead of propagating.
            ensureInitialized();
            // Check by getting regions
            // Calling this will throw an exception if we can't contact the service.
            ec2Client.describeRegions();
            // Any successful round trip counts as healthy; the response content is ignored.
            return true;
        } catch (Exception e) {
            // Every exception, including credential and network failures, is reduced to false, so
            // the cause is not visible to the caller.
            return false;
        }
    }
    
    @Override
    public String getRegion() {
        return region;
    }
    
    // Instance Management Operations
    
    @Override
    public List<Ec2Instance> describeInstances(InstanceFilter filter) {
        // Called outside the try block, so any exception raised while initializing is not passed
        // through the normalizer.
        ensureInitialized();
        
        try {
            DescribeInstancesRequest request = new DescribeInstancesRequest();
            
            // A null filter leaves the request empty, which asks EC2 for every instance visible in
            // the region.
            if (filter != null) {
                // IDs are added only when the list has entries, because an empty list would add
                // nothing to the request anyway.
                if (filter.getInstanceIds() != null && !filter.getInstanceIds().isEmpty()) {
                    request.withInstanceIds(filter.getInstanceIds());
                }
                
                if (filter.getStates() != null && !filter.getStates().isEmpty()) {
                    // Enum states are translated to EC2's lowercase names, e.g. SHUTTING_DOWN
                    // becomes "shutting-down"; all chosen states go into one filter, so EC2
                    // matches an instance in any of them.
                    List<String> stateNames = filter.getStates().stream()
                            .map(this::convertState)
                            .collect(Collectors.toList());
                    Filter stateFilter = new Filter("instance-state-name", stateNames);
                    request.withFilters(stateFilter);
                }
                
                if (filter.getTags() != null && !filter.getTags().isEmpty()) {
                    for (Map.Entry<String, List<String>> tag : filter.getTags().entrySet()) {
                        // Each tag key becomes its own "tag:<key>" filter appended to the request;
                        // EC2 requires every filter to match while any value within one filter may
                        // match. Example: {env:[prod,test], team:[ops]} returns instances tagged
                        // env=prod or env=test that also carry team=ops.
                        Filter tagFilter = new Filter("tag:" + tag.getKey(), tag.getValue());
                        request.withFilters(tagFilter);
                    }
                }
            }
            
            DescribeInstancesResult result = ec2Client.describeInstances(request);
            List<Ec2Instance> instances = new ArrayList<>();
            
            // The SDK groups instances by launch reservation; this loop flattens all reservations
            // into one list in response order.
            for (Reservation reservation : result.getReservations()) {
                for (Instance instance : reservation.getInstances()) {
                    instances.add(convertInstance(instance));
                }
            }
            
            return instances;
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void startInstances(List<String> instanceIds) {
        ensureInitialized();
        
        try {
            // All IDs go in a single API call, so EC2 accepts or rejects the batch as a whole
            // rather than per instance.
            StartInstancesRequest request = new StartInstancesRequest()
                    .withInstanceIds(instanceIds);
            ec2Client.startInstances(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void stopInstances(List<String> instanceIds) {
        ensureInitialized();
        
        try {
            StopInstancesRequest request = new StopInstancesRequest()
                    .withInstanceIds(instanceIds);
            // Same batching as startInstances; the call returns once EC2 accepts the request, not
            // when the instances have stopped.
            ec2Client.stopInstances(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void terminateInstances(List<String> instanceIds) {
        ensureInitialized();
        
        try {
            TerminateInstancesRequest request = new TerminateInstancesRequest()
                    .withInstanceIds(instanceIds);
            // Termination is requested for every listed ID in one call; the instances are not
            // waited on.
            ec2Client.terminateInstances(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void rebootInstances(List<String> instanceIds) {
        ensureInitialized();
        
        try {
            RebootInstancesRequest request = new RebootInstancesRequest()
                    .withInstanceIds(instanceIds);
            // One request for all listed IDs, with no waiting for the reboot to finish.
            ec2Client.rebootInstances(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    // AMI/Image Management Operations
    
    @Override
    public String createImage(String instanceId, String imageName) {
        ensureInitialized();
        
        try {
            CreateImageRequest request = new CreateImageRequest()
                    .withInstanceId(instanceId)
                    .withName(imageName)
                    .withNoReboot(true); // Image without rebooting the instance
            
            CreateImageResult result = ec2Client.createImage(request);
            // Returns the new AMI ID as soon as EC2 accepts the request; the image may still be in
            // a pending state at that point.
            return result.getImageId();
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void deleteImage(String imageId) {
        ensureInitialized();
        
        try {
            DeregisterImageRequest request = new DeregisterImageRequest()
                    .withImageId(imageId);
            // Deregistration removes the AMI only; the call does not delete snapshots the image
            // may reference.
            ec2Client.deregisterImage(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public List<AmiInfo> describeImages(ImageFilter filter) {
        ensureInitialized();
        
        try {
            DescribeImagesRequest request = new DescribeImagesRequest();
            
            if (filter != null) {
                // Image IDs, owners and tags are independent criteria; each is added only when
                // non-null and non-empty, and a null filter requests every image the caller may
                // see.
                if (filter.getImageIds() != null && !filter.getImageIds().isEmpty()) {
                    request.withImageIds(filter.getImageIds());
                }
                
                if (filter.getOwners() != null && !filter.getOwners().isEmpty()) {
                    request.withOwners(filter.getOwners());
                }
                
                if (filter.getTags() != null && !filter.getTags().isEmpty()) {
                    List<Filter> filters = new ArrayList<>();
                    for (Map.Entry<String, String> tag : filter.getTags().entrySet()) {
                        // Unlike describeInstances, each tag key here carries exactly one value
                        // wrapped in a singleton list, so an image must match every given key and
                        // value pair.
                        filters.add(new Filter("tag:" + tag.getKey(), Collections.singletonList(tag.getValue())));
                    }
                    // The filter list is set once after the loop, so all tag filters reach the
                    // request together.
                    request.withFilters(filters);
                }
            }
            
            DescribeImagesResult result = ec2Client.describeImages(request);
            List<AmiInfo> images = new ArrayList<>();
            
            for (Image image : result.getImages()) {
                images.add(convertImage(image));
            }
            
            return images;
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    // Security Group Management Operations
    
    @Override
    public String createSecurityGroup(SecurityGroupSpec groupSpec) {
        ensureInitialized();
        
        try {
            CreateSecurityGroupRequest request = new CreateSecurityGroupRequest()
                    .withGroupName(groupSpec.getGroupName())
                    .withDescription(groupSpec.getDescription());
            
            // Without a VPC ID the request omits it, and EC2 places the group in the region's
            // default VPC.
            if (groupSpec.getVpcId() != null) {
                request.withVpcId(groupSpec.getVpcId());
            }
            
            // The group is created before tagging because tagging needs the group ID that this
            // call returns.
            CreateSecurityGroupResult result = ec2Client.createSecurityGroup(request);
            
            // Add tags if specified
            if (groupSpec.getTags() != null && !groupSpec.getTags().isEmpty()) {
                // Tagging is a second, separate call. If it fails, the group already exists and
                // the caller receives only the normalized exception, not the new group ID.
                CreateTagsRequest tagsRequest = new CreateTagsRequest()
                        .withResources(result.getGroupId())
                        .withTags(convertTags(groupSpec.getTags()));
                ec2Client.createTags(tagsRequest);
            }
            
            return result.getGroupId();
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void deleteSecurityGroup(String groupId) {
        ensureInitialized();
        
        try {
            DeleteSecurityGroupRequest request = new DeleteSecurityGroupRequest()
                    .withGroupId(groupId);
            // Deletion is by group ID only; the group name is not used.
            ec2Client.deleteSecurityGroup(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void authorizeIngress(String groupId, IngressRule rule) {
        ensureInitialized();
        
        try {
            // Protocol and port range are copied as given, so the caller chooses the protocol text
            // and port numbers EC2 expects, e.g. "tcp" from 22 to 22.
            IpPermission permission = new IpPermission()
                    .withIpProtocol(rule.getProtocol())
                    .withFromPort(rule.getFromPort())
                    .withToPort(rule.getToPort());
            
            // A non-null source IP is added as a CIDR range on the same permission, and a source
            // group can be added as well, so one rule may carry both sources.
            if (rule.getSourceIp() != null) {
                permission.withIpRanges(rule.getSourceIp());
            }
            
            if (rule.getSourceSecurityGroup() != null) {
                // Only the group ID is set on the pair, so the source group is looked up by ID
                // rather than by name or account.
                permission.withUserIdGroupPairs(new UserIdGroupPair()
                        .withGroupId(rule.getSourceSecurityGroup()));
            }
            
            AuthorizeSecurityGroupIngressRequest request = new AuthorizeSecurityGroupIngressRequest()
                    .withGroupId(groupId)
                    .withIpPermissions(permission);
            
            // The permission is sent as one rule in a single request for the target group.
            ec2Client.authorizeSecurityGroupIngress(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void revokeIngress(String groupId, IngressRule rule) {
        ensureInitialized();
        
        try {
            // Built exactly as in authorizeIngress, so passing the same IngressRule describes the
            // same permission that was authorized.
            IpPermission permission = new IpPermission()
                    .withIpProtocol(rule.getProtocol())
                    .withFromPort(rule.getFromPort())
                    .withToPort(rule.getToPort());
            
            if (rule.getSourceIp() != null) {
                permission.withIpRanges(rule.getSourceIp());
            }
            
            if (rule.getSourceSecurityGroup() != null) {
                permission.withUserIdGroupPairs(new UserIdGroupPair()
                        .withGroupId(rule.getSourceSecurityGroup()));
            }
            
            RevokeSecurityGroupIngressRequest request = new RevokeSecurityGroupIngressRequest()
                    .withGroupId(groupId)
                    .withIpPermissions(permission);
            
            // EC2 removes only the permission entries that match what is described here.
            ec2Client.revokeSecurityGroupIngress(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    // Instance Launching Operations
    
    @Override
    public RunInstancesResult runInstances(RunInstancesSpec spec) {
        ensureInitialized();
        
        try {
            // Every spec field is copied without local checks; validateRunInstances can be called
            // first to catch missing values before this call.
            RunInstancesRequest request = new RunInstancesRequest()
                    .withImageId(spec.getImageId())
                    .withMinCount(spec.getMinCount())
                    .withMaxCount(spec.getMaxCount())
                    .withInstanceType(spec.getInstanceType())
                    .withKeyName(spec.getKeyName())
                    .withSubnetId(spec.getSubnetId())
                    .withUserData(spec.getUserData());
            
            com.amazonaws.services.ec2.model.RunInstancesResult result = 
                ec2Client.runInstances(request);
            
            RunInstancesResult runResult = new RunInstancesResult();
            // The response holds a single reservation, whose ID and instances are both read from
            // it.
            runResult.setReservationId(result.getReservation().getReservationId());
            
            // Launched instances go through the same conversion as describeInstances, so new
            // instances usually report a PENDING state.
            List<Ec2Instance> instances = result.getReservation().getInstances().stream()
                    .map(this::convertInstance)
                    .collect(Collectors.toList());
            runResult.setInstances(instances);
            
            return runResult;
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public DryRunResult validateRunInstances(RunInstancesSpec spec) {
        ensureInitialized();
        
        try {
            // Basic local validation of the parameters only
            if (spec.getImageId() == null || spec.getImageId().isEmpty()) {
                return new DryRunResult(false, "Image ID is required");
            }
            
            if (spec.getInstanceType() == null || spec.getInstanceType().isEmpty()) {
                return new DryRunResult(false, "Instance type is required");
            }
            
            // Requires at least one instance and a maximum no smaller than the minimum. Example:
            // min 2 and max 1 fails, while min 1 and max 3 passes.
            if (spec.getMinCount() < 1 || spec.getMaxCount() < spec.getMinCount()) {
                return new DryRunResult(false, "Invalid instance count");
            }
            
            // A valid result here means only that these three checks passed, not that EC2 would
            // accept the launch.
            return new DryRunResult(true, "Parameters are valid");
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void createTags(List<String> resourceIds, Map<String, String> tags) {
        ensureInitialized();
        
        try {
            // Each map entry becomes one Tag, and the same tag set is applied to every listed
            // resource in one request.
            List<Tag> awsTags = tags.entrySet().stream()
                    .map(entry -> new Tag(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
            
            CreateTagsRequest request = new CreateTagsRequest()
                    .withResources(resourceIds)
                    .withTags(awsTags);
            
            ec2Client.createTags(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    // Key Pair Management Operations
    
    @Override
    public List<KeyPairInfo> describeKeyPairs() {
        ensureInitialized();
        
        try {
            // No filter is sent, so every key pair visible in the region is listed, reduced to
            // name and fingerprint.
            DescribeKeyPairsResult result = ec2Client.describeKeyPairs();
            return result.getKeyPairs().stream()
                    .map(keyPair -> convertKeyPair(keyPair))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public String createKeyPair(String keyName) {
        ensureInitialized();
        
        try {
            CreateKeyPairRequest request = new CreateKeyPairRequest()
                    .withKeyName(keyName);
            
            CreateKeyPairResult result = ec2Client.createKeyPair(request);
            // The returned text is the private key material from EC2's create response; this
            // adapter keeps no copy of it.
            return result.getKeyPair().getKeyMaterial();
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public void deleteKeyPair(String keyName) {
        ensureInitialized();
        
        try {
            DeleteKeyPairRequest request = new DeleteKeyPairRequest()
                    .withKeyName(keyName);
            // Deletion is by key name only; the name is the key pair's identifier in this request.
            ec2Client.deleteKeyPair(request);
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    @Override
    public List<SecurityGroupInfo> describeSecurityGroups(SecurityGroupFilter filter) {
        ensureInitialized();
        
        try {
            DescribeSecurityGroupsRequest request = new DescribeSecurityGroupsRequest();
            
            if (filter != null) {
                // IDs and names can both be set on one request, and each list is added only when
                // it has entries.
                if (filter.getGroupIds() != null && !filter.getGroupIds().isEmpty()) {
                    request.withGroupIds(filter.getGroupIds());
                }
                
                if (filter.getGroupNames() != null && !filter.getGroupNames().isEmpty()) {
                    request.withGroupNames(filter.getGroupNames());
                }
            }
            
            DescribeSecurityGroupsResult result = ec2Client.describeSecurityGroups(request);
            return result.getSecurityGroups().stream()
                    .map(this::convertSecurityGroup)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw exceptionNormalizer.normalize(e);
        }
    }
    
    // Helper methods for converting between SDK v1 models and the abstraction models
    
    private Ec2Instance convertInstance(Instance instance) {
        // Copies scalar fields straight across; only state, availability zone, launch time and
        // tags need conversion.
        Ec2Instance ec2Instance = new Ec2Instance();
        ec2Instance.setInstanceId(instance.getInstanceId());
        ec2Instance.setInstanceType(instance.getInstanceType());
        ec2Instance.setState(convertInstanceState(instance.getState()));
        ec2Instance.setPublicIpAddress(instance.getPublicIpAddress());
        ec2Instance.setPrivateIpAddress(instance.getPrivateIpAddress());
        ec2Instance.setPublicDnsName(instance.getPublicDnsName());
        ec2Instance.setPrivateDnsName(instance.getPrivateDnsName());
        ec2Instance.setImageId(instance.getImageId());
        ec2Instance.setVpcId(instance.getVpcId());
        ec2Instance.setSubnetId(instance.getSubnetId());
        // Placement can be absent, in which case the availability zone stays null.
        ec2Instance.setAvailabilityZone(instance.getPlacement() != null ? 
                instance.getPlacement().getAvailabilityZone() : null);
        ec2Instance.setLaunchTime(convertDate(instance.getLaunchTime()));
        
        // Tags are collected with Collectors.toMap, which throws if two tags share a key; that
        // exception is normalized by the calling operation.
        if (instance.getTags() != null) {
            Map<String, String> tags = instance.getTags().stream()
                    .collect(Collectors.toMap(Tag::getKey, Tag::getValue));
            ec2Instance.setTags(tags);
        }
        
        return ec2Instance;
    }
    
    private AmiInfo convertImage(Image image) {
        AmiInfo amiInfo = new AmiInfo();
        amiInfo.setImageId(image.getImageId());
        amiInfo.setName(image.getName());
        amiInfo.setDescription(image.getDescription());
        amiInfo.setOwnerId(image.getOwnerId());
        // State, architecture, platform and similar fields are passed on as SDK strings, not
        // converted to enums.
        amiInfo.setState(image.getState());
        amiInfo.setArchitecture(image.getArchitecture());
        amiInfo.setPlatform(image.getPlatform());
        amiInfo.setVirtualizationType(image.getVirtualizationType());
        amiInfo.setRootDeviceType(image.getRootDeviceType());
        // The SDK reports an image's creation date as text, so this uses the String overload of
        // convertDate.
        amiInfo.setCreationDate(convertDate(image.getCreationDate()));
        amiInfo.setPublic(image.getPublic());
        
        // Same tag mapping as convertInstance, with the same duplicate-key rule.
        if (image.getTags() != null) {
            Map<String, String> tags = image.getTags().stream()
                    .collect(Collectors.toMap(Tag::getKey, Tag::getValue));
            amiInfo.setTags(tags);
        }
        
        return amiInfo;
    }
    
    /**
     * A missing state maps to UNKNOWN so the converted instance always has a non-null state.
     */
    private Ec2Instance.InstanceState convertInstanceState(InstanceState state) {
        if (state == null) {
            return Ec2Instance.InstanceState.UNKNOWN;
        }
        
        // Matches EC2's lowercase state names; any name not listed, such as a state added to the
        // service later, maps to UNKNOWN.
        switch (state.getName()) {
            case "pending": return Ec2Instance.InstanceState.PENDING;
            case "running": return Ec2Instance.InstanceState.RUNNING;
            case "stopping": return Ec2Instance.InstanceState.STOPPING;
            case "stopped": return Ec2Instance.InstanceState.STOPPED;
            case "terminating": return Ec2Instance.InstanceState.TERMINATING;
            case "terminated": return Ec2Instance.InstanceState.TERMINATED;
            case "shutting-down": return Ec2Instance.InstanceState.SHUTTING_DOWN;
            case "rebooting": return Ec2Instance.InstanceState.REBOOTING;
            default: return Ec2Instance.InstanceState.UNKNOWN;
        }
    }
    
    /**
     * Inverse of convertInstanceState, used to build the instance-state-name filter values.
     */
    private String convertState(Ec2Instance.InstanceState state) {
        switch (state) {
            case PENDING: return "pending";
            case RUNNING: return "running";
            case STOPPING: return "stopping";
            case STOPPED: return "stopped";
            case TERMINATING: return "terminating";
            case TERMINATED: return "terminated";
            case SHUTTING_DOWN: return "shutting-down";
            case REBOOTING: return "rebooting";
            // Enum values without a listed case produce "unknown", which is sent to EC2 as an
            // ordinary filter value.
            default: return "unknown";
        }
    }
    
    /**
     * Null-safe wrapper for the SDK's Date fields, e.g. an instance's launch time.
     */
    private Instant convertDate(Date date) {
        return date != null ? date.toInstant() : null;
    }
    
    /**
     * Parses ISO-8601 instant text in UTC "Z" form; text the parser rejects yields null instead of
     * failing the whole describeImages call.
     */
    private Instant convertDate(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        try {
            return Instant.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Keeps the map's iteration order; an empty map gives an empty list.
     */
    private List<Tag> convertTags(Map<String, String> tags) {
        List<Tag> ec2Tags = new ArrayList<>();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            ec2Tags.add(new Tag(entry.getKey(), entry.getValue()));
        }
        return ec2Tags;
    }
    
    /**
     * Only name and fingerprint are copied, because the describe response does not return key
     * material.
     */
    private KeyPairInfo convertKeyPair(com.amazonaws.services.ec2.model.KeyPairInfo keyPair) {
        KeyPairInfo keyPairInfo = new KeyPairInfo();
        keyPairInfo.setKeyName(keyPair.getKeyName());
        keyPairInfo.setKeyFingerprint(keyPair.getKeyFingerprint());
        return keyPairInfo;
    }
    
    /**
     * Copies identity and VPC fields only; ingress and egress permissions are not mapped into the
     * result.
     */
    private SecurityGroupInfo convertSecurityGroup(SecurityGroup securityGroup) {
        SecurityGroupInfo info = new SecurityGroupInfo();
        info.setGroupId(securityGroup.getGroupId());
        info.setGroupName(securityGroup.getGroupName());
        info.setDescription(securityGroup.getDescription());
        info.setVpcId(securityGroup.getVpcId());
        return info;
    }
}
