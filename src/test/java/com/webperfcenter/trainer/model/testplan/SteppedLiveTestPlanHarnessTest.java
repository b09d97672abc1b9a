/*
 * Drives a two-step plan from RampTestPlan, with steps named "1 users" and "2 users", through
 * three advances. At 0 the first step is in progress and the second is upcoming; at 500 only the
 * step in progress is reported again; at 1500 the second step starts and, being last, has "None"
 * as its next step.
 */
package com.webperfcenter.trainer.model.testplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.webperfcenter.trainer.model.testplan.factories.RampTestPlan;

class SteppedLiveTestPlanHarnessTest
{
    @Test
    void theStepInProgressIsToldAtEachAdvanceAndTheLastStepHasNoNextStep()
    {
        SteppedLiveTestPlanHarness harness = new SteppedLiveTestPlanHarness(new RampTestPlan(1, 1, 1000, 2, 3000).createTestPlan());
        List<String> heard = new ArrayList<String>();
        harness.addListener((type, step) -> heard.add(type + " " + step.getName()));
        harness.advance(0);
        harness.advance(500);
        harness.advance(1500);
        assertEquals(Arrays.asList("STEP_IN_PROGRESS 1 users", "STEP_UPCOMMING 2 users", "STEP_IN_PROGRESS 1 users",
            "STEP_IN_PROGRESS 2 users", "STEP_UPCOMMING None"), heard);
    }
}
