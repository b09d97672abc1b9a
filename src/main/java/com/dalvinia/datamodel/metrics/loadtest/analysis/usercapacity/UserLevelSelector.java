/*
 * Subclasses supply the levels for a given result. createDefault reads the test summary once and
 * picks either a ManualUserLevelSelector with one exact level per distinct user count or an
 * IncrementalUserLevelSelector based on the peak count.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.io.Serializable;
import java.util.List;
import java.util.TreeSet;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.webperfcenter.trainer.model.LoadProfile;

/** Chooses the user levels at which a load-test report analyses the results. */
public abstract class UserLevelSelector implements Serializable
{
	/** The levels, ascending. */
	public abstract List<UserLevel> getLevels(LoadtestResult result);

	/**
	 * The automatic choice: each user count the test ran at, or ten even steps up to the peak when
	 * it ran at more than {@value #MAX_LEVELS} counts (a ramp).
	 */
	public static UserLevelSelector createDefault(LoadProfile profile, LoadtestResult result)
	{
		// The TreeSet drops repeated counts and keeps them ascending, so last() is the peak;
		// non-numbers and counts of 0 or below are ignored.
		TreeSet<Integer> counts = new TreeSet<Integer>();
		TestSummaryMetricDefinition def = result.getDefinition().getTestSummaryDefinition();
		IMetricSet set = result.getMetricSetMap().getSet(def.getSetId());
		int index = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		if (set != null)
			for (ISample sample : set.getSamples())
				if (sample.getMetric(index) instanceof Number && ((Number) sample.getMetric(index)).intValue() > 0)
					counts.add(((Number) sample.getMetric(index)).intValue());
		if (counts.size() <= MAX_LEVELS)
		{
			ManualUserLevelSelector selector = new ManualUserLevelSelector(null);
			for (int users : counts)
				selector.add(new UserLevel(users, 0));
			return selector;
		}
		// counts holds more than MAX_LEVELS entries here, so last() exists; a peak of 250 gives an
		// interval of 25 and a last argument of 12.
		int interval = Math.max(1, counts.last() / 10);
		return new IncrementalUserLevelSelector(interval, counts.last(), interval, interval / 2);
	}

	private static final int MAX_LEVELS = 20;
	private static final long serialVersionUID = 1L;
}
