/*
 * Runs the whole analysis in the constructor. For each given level it walks every sample of the
 * chosen metric set, turns the cumulative page and failure counts into per-sample counts, and adds
 * up those of the samples whose user count the level matches. Each level with samples becomes a
 * LevelResult, judged first by the duration goal and then, only if that passes, by the
 * failure-rate goal. getCapacity then scans the results in the order of the given levels.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Finds the user capacity of a tested system: at each user level, the page duration (average
 * over the level's samples, weighted by pages) and the page failure rate (the set's page counts
 * are running totals) are checked against the
 * goals; the capacity is the highest level below the first level where a goal fails.
 */
public class UserCapacityAnalysis
{
	/** The measurements of one user level and the goal it failed, if any. */
	public static class LevelResult
	{
		public final UserLevel _level;
		public int _samples;
		public long _pages;
		public long _failures;
		public double _avg_page_duration;
		public PerformanceGoalFailure _failure;

		LevelResult(UserLevel level)
		{
			_level = level;
		}
	}

	/** Goals may be null (not checked). */
	public UserCapacityAnalysis(LoadtestResult result, MetricSetDefinition set, List<UserLevel> levels, DurationGoal duration_goal,
			FailureRateGoal failure_goal)
	{
		// Null when the result holds no set with that id; every level then has no samples and is
		// left out.
		IMetricSet samples = result.getMetricSetMap().getSet(set.getSetId());
		int users = set.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		int pages = set.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);
		int failed = set.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
		int duration = set.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
		for (UserLevel level : levels)
		{
			LevelResult lr = new LevelResult(level);
			double duration_sum = 0;
			// the counts are running totals: a sample's pages are those since the sample before
			long total_pages = 0, total_failed = 0;
			if (samples != null)
				for (ISample sample : samples.getSamples())
				{
					// The difference is taken for every sample, before the level check, so a
					// sample's share is measured from the sample just before it, whatever its
					// level: totals 10, 25, 40 give 10, 15 and 15 pages. A value below the running
					// total counts as 0.
					long n = Math.max(0, number(sample.getMetric(pages)) - total_pages);
					long f = Math.max(0, number(sample.getMetric(failed)) - total_failed);
					total_pages += n;
					total_failed += f;
					if (!(sample.getMetric(users) instanceof Number) || !level.matches((Number) sample.getMetric(users)))
						continue;
					lr._samples++;
					lr._pages += n;
					lr._failures += f;
					// Weighted by pages: 10 pages averaging 200 and 30 pages averaging 400 give
					// (2000 + 12000) / 40 = 350.
					if (sample.getMetric(duration) instanceof Number)
						duration_sum += n * ((Number) sample.getMetric(duration)).doubleValue();
				}
			if (lr._samples == 0)
				continue;
			lr._avg_page_duration = lr._pages == 0 ? 0 : duration_sum / lr._pages;
			String name = UserLevelRenderer.INSTANCE.format(level);
			// Skipped when the level completed no pages, because the average is then the 0 set
			// above rather than a measurement.
			if (duration_goal != null && lr._pages > 0)
				lr._failure = duration_goal.evaluate(Math.round(lr._avg_page_duration), name);
			if (lr._failure == null && failure_goal != null)
				lr._failure = failure_goal.evaluate(lr._pages, lr._failures, name);
			_results.add(lr);
		}
	}

	private static long number(Object value)
	{
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/** The levels that had samples, ascending. */
	public List<LevelResult> getLevelResults()
	{
		return _results;
	}

	/**
	 * The highest level before the first failing one; the last level when none fails; null when
	 * the first level already fails or there are no samples.
	 */
	public UserLevel getCapacity()
	{
		UserLevel capacity = null;
		for (LevelResult lr : _results)
		{
			// With levels 10, 20 and 30, a failure at 30 gives 20, and a failure at 10 gives null.
			if (lr._failure != null)
				return capacity;
			capacity = lr._level;
		}
		return capacity;
	}

	private final List<LevelResult> _results = new ArrayList<LevelResult>();
}
