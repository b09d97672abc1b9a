/*
 * Estimates how long a run-to-completion test lasts from the entries of its profile.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.util.Duration;

/**
 * The test runs until every user has run its testcase the most times its entry allows. The
 * estimate is the longest entry: recorded testcase length plus delay, times the repeats.
 */
public class RunToCompletionConfiguration extends TestDurationConfiguration
{
	@Override
	public Duration getEstimatedDuration(LoadProfile profile)
	{
		// Example: a 30000 ms testcase with a 5000 ms delay and 3 repeats gives 105000 ms; 0
		// repeats counts as one run; a null or empty profile gives zero.
		long longest = 0;
		if (profile != null)
			for (LoadProfileEntry entry : profile.getEntries())
				longest = Math.max(longest, (entry.getITestcase().getDuration() + entry.getIterationDelayMs()) * Math.max(1, entry.getMaximumRepeats()));
		return Duration.millisecondsToDuration(longest);
	}

	private static final long serialVersionUID = 1L;
}
