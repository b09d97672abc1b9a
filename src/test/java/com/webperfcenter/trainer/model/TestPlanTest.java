/*
 * Tests load-profile planning: duration and user-count estimates, deep cloning, validation
 * reasons, licence warnings, and the stepped live harness. The step helper builds one-minute,
 * never-paused steps for the harness. Non-empty test cases come from HTTPTestCaseTest.testcase.
 */
package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.privilege.LoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlanListener;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;

class TestPlanTest
{
	/**
	 * One minute in milliseconds.
	 */
	private static final long MINUTE = 60000;

	@Test
	void durationsAndUserRampGiveTheEstimates() throws Exception
	{
		FixedDurationConfiguration fixed = new FixedDurationConfiguration();
		// A new fixed-duration configuration estimates 60 minutes.
		assertEquals(60 * MINUTE, fixed.getEstimatedDuration(null).toMilliSeconds());
		fixed.setRunUnits(FixedDurationConfiguration.MINUTES);
		fixed.setRunDuration(10);
		assertEquals(10 * MINUTE, fixed.getEstimatedDuration(null).toMilliSeconds());

		Duration minute = new Duration(1L, Duration.Unit.MINUTES);
		// The ramp starts at 5 users and adds 10 per minute, with a limit of 42: at 1 minute
		// 5+10=15, and at 10 minutes 5+10*10=105, capped at 42 while the limit is active.
		VUProfileStep ramp = new VUProfileStep(5, 10, minute, minute, 42, true, true);
		assertEquals(5, ramp.getUsersAt(0));
		assertEquals(15, ramp.getUsersAt(MINUTE));
		assertEquals(42, ramp.getUsersAt(10 * MINUTE));
		ramp.setLimitActive(false);
		assertEquals(105, ramp.getUsersAt(10 * MINUTE));

		LoadProfile profile = new LoadProfile("lp");
		profile.setVUProfile(ramp);
		profile.setTestDurationConfiguration(fixed);
		assertEquals(10 * MINUTE, profile.estimateTotalDuration());
		// The profile's estimate is capped by the licensed maximum users, while the simulator
		// below reports the uncapped 105.
		assertEquals(Math.min(105, PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers()), profile.getEstimatedMaxUsers());
		TestPlanSimulator simulator = new TestPlanSimulator(profile);
		assertEquals(105, simulator.getMaxUsers());
		// 105 users gives a recommendation of one engine.
		assertEquals(1, profile.getEngineRecommendation(simulator));

		LoadProfile clone = profile.clone();
		((VUProfileStep)clone.getVUProfile()).setStartUsers(1000);
		// Changing the clone's start users leaves the original's VU profile at 5, so the clone
		// does not share it.
		assertEquals(5, ((VUProfileStep)profile.getVUProfile()).getStartUsers());
	}

	@Test
	void validationFindsWhyAProfileCannotRun()
	{
		LoadProfile profile = new LoadProfile("lp");
		assertTrue(new LPValidation().validate(profile).contains(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES));
		HTTPTestCase empty = new HTTPTestCase("empty");
		profile.add(new LoadProfileEntry(empty));
		// Adding the same empty test case twice triggers both the empty test case reason and the
		// duplicate entry reason.
		profile.add(new LoadProfileEntry(empty));
		LPValidationState state = new LPValidation().validate(profile);
		assertTrue(state.contains(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY));
		assertTrue(state.contains(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE));
		assertFalse(state.isRunnable());

		LoadProfile good = new LoadProfile("good");
		good.add(new LoadProfileEntry(HTTPTestCaseTest.testcase("tc", "a.test")));
		assertTrue(new LPValidation().validate(good).isValid());
	}

	@Test
	void aDemoProfileOverTheLimitWithServerMonitoringGetsEachWarning()
	{
		LoadProfile profile = new LoadProfile("over");
		profile.add(new LoadProfileEntry(HTTPTestCaseTest.testcase("tc", "a.test")));
		Duration minute = new Duration(1L, Duration.Unit.MINUTES);
		// The profile starts one user above the demo maximum and neither ramps nor limits.
		profile.setVUProfile(new VUProfileStep((int)LoadTestPrivileges.DEMO_MAX_USERS + 1, 0, minute, minute, 0, false, false));
		LPValidationState state = new LPValidation(1).validate(profile);
		// The licence reasons and the warning are reported, but the profile is still runnable.
		assertTrue(state.isRunnable());
		assertTrue(state.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS));
		assertTrue(state.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING));
		assertTrue(state.contains(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO));
	}

	static IHumanReadableTestPlanStep step(final String name, final long users, final long start)
	{
		return new IHumanReadableTestPlanStep()
		{
			public String getName() { return name; }
			public long getUserLevel() { return users; }
			public long getStartTimeMillis() { return start; }
			public long getDurationMillis() { return MINUTE; }
			public boolean isPaused() { return false; }
		};
	}

	@Test
	void harnessFollowsStepsAndHoldsDuringPause()
	{
		SteppedLiveTestPlanHarness harness = new SteppedLiveTestPlanHarness(
			Arrays.asList(step("warm", 10, 0), step("peak", 50, MINUTE)));
		final List<String> heard = new ArrayList<String>();
		harness.addListener(new ILiveTestPlanListener()
		{
			public void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step)
			{
				heard.add(type + " " + step.getName());
			}
		});
		// Steps: warm has 10 users from 0, peak has 50 users from 1 minute. The first advance
		// reports warm in progress and peak upcoming.
		assertEquals(10, harness.advance(1000));
		// The upcoming step is reported only when it changes, so this advance reports warm in
		// progress only.
		assertEquals(10, harness.advance(2000));
		harness.setPaused(MINUTE);
		// During the pause the harness holds the current 10 users, reports a "Paused" step, and
		// shows warm as upcoming.
		assertEquals(10, harness.advance(MINUTE + 1000));
		assertEquals(10, harness.advance(2 * MINUTE));
		// After the pause the plan reaches peak at 50 users, and with no step after it the
		// upcoming step is reported as "None".
		assertEquals(50, harness.advance(2 * MINUTE + 2000));
		assertEquals(Arrays.asList("STEP_IN_PROGRESS warm", "STEP_UPCOMMING peak", "STEP_IN_PROGRESS warm", "STEP_IN_PROGRESS Paused",
			"STEP_UPCOMMING warm", "STEP_IN_PROGRESS Paused", "STEP_IN_PROGRESS peak", "STEP_UPCOMMING None"), heard);
	}
}
