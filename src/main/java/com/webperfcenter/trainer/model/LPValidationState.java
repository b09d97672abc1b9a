/*
 * Collects findings of three enum kinds in one insertion-ordered set and answers two questions
 * about them: whether anything stops the profile from running, and whether anything other than a
 * warning is present.
 */
package com.webperfcenter.trainer.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a check of a load profile found: reasons it cannot run, features it needs a licence for,
 * and warnings.
 */
public class LPValidationState
{
	public enum NonRunnableProfileReason
	{
		LOAD_PROFILE_HAS_ZERO_TESTCASES, TESTCASE_IS_EMPTY, DUPLICATE_ENTRY_IN_LOAD_PROFILE, TOO_FEW_USERS,
		MORE_TEST_CASE_ENTRIES_THAN_USERS, USERS_SURPASS_REPEATS, SAMPLE_PERIOD_LESS_THAN_ZERO,
		TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST, LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY,
		TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE
	}

	public enum UnlicensedReason
	{
		PLEASE_LICENSE_ZERO_THINK_TIME, PLEASE_LICENSE_SERVER_MONITORING, PLEASE_LICENSE_DYNATRACE,
		PLEASE_LICENSE_REAL_BROWSERS, PLEASE_LICENSE_MORE_VIRTUAL_USERS
	}

	public enum Warnings
	{
		MIXED_REAL_BROWSER_AND_HTTP_TESTCASES, RECOMMEND_LOAD_TESTER_PRO
	}

	/**
	 * Accepts any enum; adding the same finding twice keeps one entry in its first position.
	 */
	public void add(Enum<?> finding)
	{
		_findings.add(finding);
	}

	public boolean contains(Enum<?> finding)
	{
		return _findings.contains(finding);
	}

	/** No reason keeps the profile from running. */
	public boolean isRunnable()
	{
		// Only NonRunnableProfileReason findings count here; unlicensed reasons and warnings leave
		// the profile runnable.
		for (Enum<?> finding : _findings)
			if (finding instanceof NonRunnableProfileReason)
				return false;
		return true;
	}

	/** Runnable and nothing unlicensed. */
	public boolean isValid()
	{
		// Anything that is not a Warnings value makes the state invalid, including an enum of
		// another type; a state holding only RECOMMEND_LOAD_TESTER_PRO is valid.
		for (Enum<?> finding : _findings)
			if (!(finding instanceof Warnings))
				return false;
		return true;
	}

	private final Set<Enum<?>> _findings = new LinkedHashSet<Enum<?>>();
}
