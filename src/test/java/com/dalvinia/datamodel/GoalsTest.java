/*
 * Checks goal evaluation: page duration goals, failure rate goals, and the user capacity analysis
 * that applies both over load levels. A goal returns null when it is met and a failure object when
 * it is not. The capacity comes out as the highest user level below the first level that fails a
 * goal.
 */
package com.dalvinia.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PeriodSampler;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacityAnalysis;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.webperfcenter.net.WebPage;

class GoalsTest
{
	@Test
	void durationGoalPassesUpToItsMaximum()
	{
		// A single page lasting 2000 ms.
		WebPage page = MetricsTest.testcase(2000).getPage(0);
		// The maximum is inclusive: 2000 ms passes a 2000 goal and fails a 1999 goal.
		assertNull(new PageDurationGoal(2000).evaluate(page));
		assertNotNull(new PageDurationGoal(1999).evaluate(page));
		assertNull(new NoPageDurationGoal().evaluate(page));
		// A duration of -1 passes even a 10 ms goal, so an unmeasured page is not failed.
		assertNull(new PageDurationGoal(10).evaluate(-1, "unmeasured"));
	}

	@Test
	void failureRateGoalPassesUpToItsRate()
	{
		FailureRateGoal goal = new FailureRateGoal(0.05);
		// 5 failures in 100 is exactly 0.05 and passes; 6 in 100 fails with a measured rate of
		// 0.06.
		assertNull(goal.evaluate(100, 5, "p"));
		assertEquals(0.06, goal.evaluate(100, 6, "p").getMeasuredValue(), 1e-9);
		// Zero pages with zero failures passes.
		assertNull(goal.evaluate(0, 0, "p"));
		assertNull(FailureRateGoal.createNoOp().evaluate(1, 1, "p"));
		// find picks the failure rate goal out of a mixed list of goals.
		assertEquals(goal, FailureRateGoal.find(Arrays.asList(new PageDurationGoal(1), goal)));
	}

	@Test
	void capacityIsTheLastLevelBeforeGoalsFail()
	{
		LoadtestResult result = MetricsTest.result(MetricsTest.testcase(100));
		PageStepMetricSetDefinition page = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0)
				.getPageStepMetricDefinitions().get(0);
		PeriodSampler sampler = new PeriodSampler(result);
		// Each row gives users, page duration in ms and failures out of 10 pages. Against the 1000
		// ms goal, levels 10, 20 and 40 pass on duration and level 30 fails. Level 40 has one
		// failure in ten, a rate of 0.1, above 0.05.
		long[][] levels = { { 10, 500, 0 }, { 20, 900, 0 }, { 30, 1500, 0 }, { 40, 800, 1 } };
		for (int i = 0; i < levels.length; i++)
		{
			for (int n = 0; n < 10; n++)
				sampler.addPage(page, levels[i][1], n < levels[i][2]);
			// Each level is flushed as its own 10000 ms period, at elapsed 10000, 20000, 30000 and
			// 40000.
			sampler.flush((i + 1) * 10000, 10000, (int) levels[i][0]);
		}
		// The default selector finds the four user counts, each with a tolerance of 0.
		assertEquals(Arrays.asList(new UserLevel(10, 0), new UserLevel(20, 0), new UserLevel(30, 0), new UserLevel(40, 0)),
				UserLevelSelector.createDefault(result.getLoadProfile(), result).getLevels(result));
		UserCapacityAnalysis analysis = new UserCapacityAnalysis(result, result.getDefinition().getTestSummaryDefinition(),
				UserLevelSelector.createDefault(result.getLoadProfile(), result).getLevels(result), new PageDurationGoal(1000),
				new FailureRateGoal(0.05));
		// Level 30 fails the duration goal, so the capacity is 20, even though level 40 passes on
		// duration.
		assertEquals(new UserLevel(20, 0), analysis.getCapacity());
		// Level 40 records a failure, coming from its failure rate.
		assertNotNull(analysis.getLevelResults().get(3)._failure);
		assertEquals(new UserLevel(25, 5), UserLevel.parse(" 25 +- 5 "));
		// 25 +- 5 covers the samples with 20 and 30 users, so two of the four match.
		assertEquals(2, new UserLevel(25, 5).countMatchingSamples(result));
	}
}
