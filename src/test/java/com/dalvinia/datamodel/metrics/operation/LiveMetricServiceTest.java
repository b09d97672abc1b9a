package com.dalvinia.datamodel.metrics.operation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * While no test runs, the idle service is the active one, so the engines and servers views have
 * a service to show the configured engines and servers with.
 */
class LiveMetricServiceTest
{
    @Test
    void idleServiceStandsWhileNoTestRuns()
    {
        LiveMetricService idle = LiveMetricService.getIdleInstance();
        assertNotNull(idle.getTest().getDefinition());
        assertFalse(idle instanceof TestCollectionLiveService);
        assertSame(idle, LiveMetricService.getActiveInstance());

        TestCollectionLiveService test = new TestCollectionLiveService(new LoadtestResult(new LoadProfile("lp"), null, null));
        test.activate();
        assertSame(test, LiveMetricService.getActiveInstance());
        test.deactivate();
        assertSame(idle, LiveMetricService.getActiveInstance());
    }
}
