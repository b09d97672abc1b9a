/*
 * Runs EC2 queries for one account on a shared pool of daemon threads and reports each outcome
 * through a handler interface. Every public query wraps its EC2 work in a Call and passes it to
 * run. run fetches the connection's client and follows either the Call's success path or its
 * failed path. Callers return at once and handlers are called later on a pool thread, so results
 * of separate queries may arrive in any order.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AccountAttribute;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.IpRange;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.dalvinia.trainer.model.TestcaseType;
import com.webperfcenter.util.Debug;

/**
 * Runs the EC2 queries of an account in the background and reports each result to its handler
 * (from a background thread).
 */
public class Ec2Controller
{
    /** The group engines are started in; it lets the controller reach the engine port. */
    public static final String SECURITY_GROUP = "WPLoadEngine";
    /** Image tags naming the test case types a load engine image runs, and its version. */
    static final String TYPE_TAG = "LoadEngineType";
    /**
     * Read from image tags by the recipe constructor, and written by UserDataEngines for its
     * built-in image.
     */
    static final String VERSION_TAG = "LoadEngineVersion";

    public interface DescribeKeysHandler
    {
        void describeKeysSucceeded(List<KeyPairInfo> keys);
        void describeKeysFailed(Exception ex);
    }

    public interface DescribeSecurityGroupsHandler
    {
        void querySecurityGroupsSucceeded(List<SecurityGroup> groups);
        void querySecurityGroupsFailed(Exception ex);
    }

    public interface InitializeSecurityGroupHandler
    {
        void securityGroupInitializationSuccessfull(String group_name, String group_id);
        void securityGroupInitializationFailed(Exception ex);
    }

    public interface DescribeImageHandler
    {
        void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe image_descriptor, Image image);
        void describeImageFailed(AmazonAMICloudMachineLaunchRecipe image_descriptor, Exception ex);
    }

    public interface DescribeLoadEngineImagesHandler
    {
        void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> images);
        void describeLoadEngineImagesFailed(Exception ex);
    }

    public interface DescribeSingleAttributeHandler
    {
        void describeAttributeSucceeded(AccountAttribute attrib);
        void describeAttributeFailed(Exception ex);
    }

    public interface RunInstancesHandler
    {
        void runInstancesSuccessfull(RunInstancesRequest request, Reservation reservation);
        void runInstancesFailed(RunInstancesRequest request, Exception e);
    }

    public Ec2Controller(AmazonConfiguration account)
    {
        // Each controller has its own connection, so its client is built once and reused by all
        // its queries.
        _connection = new AmazonConnection(account);
    }

    /** The available images tagged as load engines for any of the types. */
    public static DescribeImagesRequest createDescribeLoadEngineImagesRequest(Set<TestcaseType> types)
    {
        List<String> names = new ArrayList<String>();
        for (TestcaseType type : types)
            names.add(type == TestcaseType.REAL_BROWSER ? "real-browser" : type == TestcaseType.HTTP ? "http" : type.getLabel());
        return new DescribeImagesRequest().withFilters(new Filter("tag:" + TYPE_TAG, names),
            new Filter("state").withValues("available"));
    }

    public void describeKeys(final DescribeKeysHandler handler)
    {
        run(new Call()
        {
            public void call(AmazonEC2 ec2)
            {
                handler.describeKeysSucceeded(ec2.describeKeyPairs().getKeyPairs());
            }
            public void failed(Exception e)
            {
                handler.describeKeysFailed(e);
            }
        });
    }

    public void describeSecurityGroups(final DescribeSecurityGroupsHandler handler)
    {
        run(new Call()
        {
            public void call(AmazonEC2 ec2)
            {
                handler.querySecurityGroupsSucceeded(ec2.describeSecurityGroups().getSecurityGroups());
            }
            public void failed(Exception e)
            {
                handler.querySecurityGroupsFailed(e);
            }
        });
    }

    /** Creates the engines' group, open to the engine port from anywhere. */
    public void createLoadEngineSecurityGroup(final InitializeSecurityGroupHandler handler)
    {
        run(new Call()
        {
            public void call(AmazonEC2 ec2)
            {
                // Creation and ingress are two separate calls; if the ingress call fails, the
                // group stays created and the handler hears only of the failure.
                String id = ec2.createSecurityGroup(new CreateSecurityGroupRequest(SECURITY_GROUP, "Load Engines")).getGroupId();
                // Opens the engine port for TCP from every IPv4 address, so the controller can
                // reach engines on their public address.
                ec2.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest().withGroupId(id)
                    .withIpPermissions(new IpPermission().withIpProtocol("tcp")
                        .withFromPort(AmazonCloudEngineConfiguration.ENGINE_PORT).withToPort(AmazonCloudEngineConfiguration.ENGINE_PORT)
                        .withIpv4Ranges(new IpRange().withCidrIp("0.0.0.0/0"))));
                handler.securityGroupInitializationSuccessfull(SECURITY_GROUP, id);
            }
            public void failed(Exception e)
            {
                handler.securityGroupInitializationFailed(e);
            }
        });
    }

    /** Looks the recipe's image up; an unknown id fails. */
    public void describeImage(final AmazonAMICloudMachineLaunchRecipe recipe, final DescribeImageHandler handler)
    {
        run(new Call()
        {
            public void call(AmazonEC2 ec2)
            {
                List<Image> images = ec2.describeImages(new DescribeImagesRequest().withImageIds(recipe.getId())).getImages();
                // An empty answer becomes an exception, so it reaches the failed path the same way
                // an EC2 error does.
                if (images.isEmpty())
                    throw new IllegalArgumentException("No image " + recipe.getId());
                handler.describeImageSuccessful(recipe, images.get(0));
            }
            public void failed(Exception e)
            {
                handler.describeImageFailed(recipe, e);
            }
        });
    }

    public void describeLoadEngineImages(final DescribeImagesRequest request, final DescribeLoadEngineImagesHandler handler)
    {
        run(new Call()
        {
            public void call(AmazonEC2 ec2)
            {
                List<AmazonAMICloudMachineLaunchRecipe> recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
                // Each image becomes a recipe carrying its id, name, public flag and version tag.
                for (Image image : ec2.describeImages(request).getImages())
                    recipes.add(new AmazonAMICloudMachineLaunchRecipe(image));
                handler.describeLoadEngineImagesSuccessfull(recipes);
            }
            public void failed(Exception e)
            {
                handler.describeLoadEngineImagesFailed(e);
            }
        });
    }

    /** The account's "max-instances" attribute. */
    public void getAccountMaxInstances(final DescribeSingleAttributeHandler handler)
    {
        run(new Call()
        {
            public void call(AmazonEC2 ec2)
            {
                List<AccountAttribute> attributes = ec2.describeAccountAttributes(
                    new DescribeAccountAttributesRequest().withAttributeNames("max-instances")).getAccountAttributes();
                // Only max-instances is asked for; the first attribute returned is passed on
                // whole, and its values are not read here.
                if (attributes.isEmpty())
                    throw new IllegalStateException("No max-instances attribute");
                handler.describeAttributeSucceeded(attributes.get(0));
            }
            public void failed(Exception e)
            {
                handler.describeAttributeFailed(e);
            }
        });
    }

    /**
     * One query: call does the EC2 work and reports success, and failed reports any runtime
     * exception thrown on the way.
     */
    private interface Call
    {
        void call(AmazonEC2 ec2);
        void failed(Exception e);
    }

    /**
     * Queues the call and returns at once. Only runtime exceptions are caught, including those
     * from building the client and those thrown by a success handler, so a handler that throws
     * after success also has its failed method called. Each failure is logged with the account's
     * display name.
     */
    private void run(final Call call)
    {
        EXECUTOR.execute(() ->
        {
            try
            {
                call.call(_connection.getClient());
            }
            catch (RuntimeException e)
            {
                Debug.log.out("Ec2Controller - " + _connection + " call failed", e);
                call.failed(e);
            }
        });
    }

    /**
     * Shared by all controllers. The cached pool starts threads as queries arrive and reuses idle
     * ones, and daemon threads do not keep the JVM running.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r ->
    {
        Thread t = new Thread(r, "Ec2Controller");
        t.setDaemon(true);
        return t;
    });
    private final AmazonConnection _connection;
}
