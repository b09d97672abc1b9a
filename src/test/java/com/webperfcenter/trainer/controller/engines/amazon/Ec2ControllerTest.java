/*
 * Points the EC2 endpoint at a closed loopback port through a system property, then checks that
 * describeSecurityGroups reports a failure to its handler instead of a success. The query answers
 * asynchronously, so a latch waits for whichever callback runs.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.amazonaws.services.ec2.model.SecurityGroup;

class Ec2ControllerTest
{
    /** With no EC2 reachable, a query reports its failure to the handler, never a success. */
    @Test
    void unreachableEndpointReportsFailure() throws Exception
    {
        // The endpoint is set before the controller is built and cleared after the wait, so later
        // tests see the default.
        System.setProperty("wpicore.ec2.endpoint", "http://127.0.0.1:1");
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        new Ec2Controller(new AmazonConfiguration("key", "secret", AmazonRegion.US_EAST_1))
            .describeSecurityGroups(new Ec2Controller.DescribeSecurityGroupsHandler()
            {
                public void querySecurityGroupsSucceeded(List<SecurityGroup> groups)
                {
                    // Success also releases the latch, so a wrong outcome fails at the null check
                    // instead of waiting the full minute.
                    done.countDown();
                }
                public void querySecurityGroupsFailed(Exception ex)
                {
                    failure.set(ex);
                    done.countDown();
                }
            });
        // The wait returns false if neither callback runs within 60 seconds.
        boolean reported = done.await(60, TimeUnit.SECONDS);
        System.clearProperty("wpicore.ec2.endpoint");
        assertTrue(reported);
        assertNotNull(failure.get());
    }
}
