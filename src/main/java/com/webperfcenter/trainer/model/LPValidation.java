package com.webperfcenter.trainer.model;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import java.util.HashSet;
import java.util.Set;

import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.Duration;

/**
 * Checks whether a load profile can run: it has testcases, none empty or listed twice, enough
 * users for its entries, and a duration no shorter than its testcases.
 */
public class LPValidation
{
	public LPValidation()
	{
		this(0);
	}

	/** @param monitored_servers the servers the load test's results will hold monitoring data of */
	public LPValidation(int monitored_servers)
	{
		_monitored_servers = monitored_servers;
	}

	/** Monitoring any server needs a licence in force that allows server monitoring. */
	public LPValidationState validateServerMonitorLicensePermissions(LoadProfile profile)
	{
		LPValidationState state = new LPValidationState();
		if (_monitored_servers > 0 && !PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport())
			state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING);
		return state;
	}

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

	private final int _monitored_servers;
}
