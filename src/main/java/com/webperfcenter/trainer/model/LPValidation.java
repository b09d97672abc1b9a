package com.webperfcenter.trainer.model;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import java.util.HashSet;
import java.util.Set;

import com.dalvinia.util.Duration;

/**
 * Checks whether a load profile can run: it has testcases, none empty or listed twice, enough
 * users for its entries, and a duration no shorter than its testcases.
 */
public class LPValidation
{
	public LPValidationState validate(LoadProfile profile)
	{
		LPValidationState state = new LPValidationState();
		if (profile.getNumberEntries() == 0)
			state.add(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES);
		Set<Object> testcases = new HashSet<Object>();
		long longest_testcase = 0;
		for (LoadProfileEntry entry : profile.getEntries())
		{
			ITestcase tc = entry.getITestcase();
			if (!testcases.add(tc))
				state.add(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE);
			if (tc instanceof HTTPTestCase && ((HTTPTestCase)tc).getNumberPages() == 0)
				state.add(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY);
			longest_testcase = Math.max(longest_testcase, tc.getDuration());
		}
		long users = profile.getEstimatedMaxUsers();
		if (users < 1)
			state.add(LPValidationState.NonRunnableProfileReason.TOO_FEW_USERS);
		else if (users < profile.getNumberEntries())
			state.add(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS);
		TestDurationConfiguration duration = profile.getTestDurationConfiguration();
		if (duration instanceof FixedDurationConfiguration)
		{
			Duration length = duration.getEstimatedDuration(profile);
			if (length.toMilliSeconds() < longest_testcase)
				state.add(LPValidationState.NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST);
		}
		return state;
	}
}
