/*
 * Builds an LPValidationState for a load profile by running the runnability checks and then the
 * licence checks against the PrivilegeManager's load test privileges. The number of licensed
 * server monitors is fixed when the validator is built and drives the server-monitoring check,
 * which validate reuses. Findings are only ever added, so the checks are independent of each other
 * and their order affects only the order the state keeps. In demo mode any unlicensed finding also
 * adds a recommendation warning.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import java.util.HashSet;
import java.util.Set;

import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ILoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.replay.NoTTG;

/**
 * Checks whether a load profile can run: it has testcases, none empty or listed twice, enough
 * users for its entries, and a duration no shorter than its testcases; and what of it the licence
 * in force (or the demo) does not cover.
 */
public class LPValidation
{
	/** Counts the enabled server monitors of the Servers view that need a licence. */
	public LPValidation()
	{
		// Reads the global monitor configurations once, so monitors enabled or disabled after
		// construction are not seen by this validator.
		this(countLicensedMonitors());
	}

	private static int countLicensedMonitors()
	{
		// Only monitors that are both enabled and of a type needing a licence are counted; the
		// rest cost nothing.
		int count = 0;
		for (ServerMonitorConfiguration config : ServerMonitorConfigurationManager.INSTANCE.getConfigurations())
			if (config.isEnabled() && config.getServerMonitorType().requiresLicense())
				count++;
		return count;
	}

	/** @param monitored_servers the servers the load test's results will hold monitoring data of */
	public LPValidation(int monitored_servers)
	{
		// Lets a caller give the monitor count directly instead of reading the global
		// configuration.
		_monitored_servers = monitored_servers;
	}

	/** Monitoring any server needs a licence in force that allows server monitoring. */
	public LPValidationState validateServerMonitorLicensePermissions(LoadProfile profile)
	{
		LPValidationState state = new LPValidationState();
		// Any positive count triggers the check; with zero monitors the result is empty whatever
		// the licence.
		if (_monitored_servers > 0 && !PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport())
			state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING);
		return state;
	}

	public LPValidationState validate(LoadProfile profile)
	{
		LPValidationState state = new LPValidationState();
		// With no entries the loop below does nothing, so the longest testcase stays 0 and the
		// duration check cannot also fail.
		if (profile.getNumberEntries() == 0)
			state.add(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES);
		Set<Object> testcases = new HashSet<Object>();
		long longest_testcase = 0;
		for (LoadProfileEntry entry : profile.getEntries())
		{
			ITestcase tc = entry.getITestcase();
			// Set.add returns false for a testcase already seen, so two entries pointing at an
			// equal testcase are flagged; the state's set keeps the reason once however many
			// duplicates there are.
			if (!testcases.add(tc))
				state.add(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE);
			// Only HTTP testcases are checked for having no pages; other testcase kinds are never
			// flagged as empty here.
			if (tc instanceof HTTPTestCase && ((HTTPTestCase)tc).getNumberPages() == 0)
				state.add(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY);
			// Keeps the largest testcase duration, later compared against the test's length in
			// milliseconds.
			longest_testcase = Math.max(longest_testcase, tc.getDuration());
		}
		// This estimate is already capped at the licence's maximum, so it cannot reveal a licence
		// shortfall; that is checked separately below.
		long users = profile.getEstimatedMaxUsers();
		// The checks exclude each other: 0 users gives only TOO_FEW_USERS, while 3 users for 5
		// entries gives MORE_TEST_CASE_ENTRIES_THAN_USERS.
		if (users < 1)
			state.add(LPValidationState.NonRunnableProfileReason.TOO_FEW_USERS);
		else if (users < profile.getNumberEntries())
			state.add(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS);
		TestDurationConfiguration duration = profile.getTestDurationConfiguration();
		// Only a fixed duration is compared with the longest testcase; other duration
		// configurations skip this check.
		if (duration instanceof FixedDurationConfiguration)
		{
			Duration length = duration.getEstimatedDuration(profile);
			// For example a fixed length of 60000 ms and a testcase lasting 90000 ms makes the
			// profile not runnable.
			if (length.toMilliSeconds() < longest_testcase)
				state.add(LPValidationState.NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST);
		}
		ILoadTestPrivileges privileges = PrivilegeManager.getInstance().getLoadTestPrivileges();
		// Uses the uncapped user count at the estimated end of the test, so a plan ending above
		// the licence's maximum is reported.
		if (profile.getUsersAt(profile.estimateTotalDuration()) > privileges.getMaxUsers())
			state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS);
		if (profile.includesBrowserTestcases() && !privileges.hasRealBrowserSupport())
			state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_REAL_BROWSERS);
		// Reuses the server-monitor check; its state holds only that unlicensed reason, so isValid
		// is false exactly when the reason applies.
		if (!validateServerMonitorLicensePermissions(profile).isValid())
			state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING);
		// Zero think time on any entry needs a licence with a backing privilege set; the reason is
		// recorded once however many entries use it.
		for (LoadProfileEntry entry : profile.getEntries())
			if (entry.getThinkTimeGenerator() instanceof NoTTG && privileges.getBackingPrivilegeSet() == null)
				state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_ZERO_THINK_TIME);
		// in the demo, whatever is unlicensed is what a load-tester licence gives
		if (ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.DEMO)
			for (LPValidationState.UnlicensedReason reason : LPValidationState.UnlicensedReason.values())
				if (state.contains(reason))
					state.add(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO);
		// The result may mix reasons that stop the run, unlicensed features and warnings; callers
		// tell them apart with isRunnable and isValid.
		return state;
	}

	private final int _monitored_servers;
}
