/*
 * Walks a load profile's entries and throws on the first HTTP testcase that the repository's
 * testcase list no longer holds. The preflight method runs the same check, so both give the same
 * result for the same profile and repository.
 */
package com.dalvinia.analyzer.testvalidation;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.TextFactory;

/**
 * Checks that the testcases of a load profile can be load tested: each HTTP testcase is still in
 * the repository. Whether they have replayed without errors is for the user to weigh (the start
 * command offers to test anyway; bandwidth tests need no replay).
 */
public class TestcasePreparation
{
	public static void validateForLoadTest(Repository repository, LoadProfile profile) throws ReplayValidationFailure
	{
		for (LoadProfileEntry entry : profile.getEntries())
		{
			ITestcase testcase = entry.getITestcase();
			// Only HTTP testcases are checked; any other kind of testcase passes.
			if (testcase instanceof HTTPTestCase)
			{
				HTTPTestCase http = (HTTPTestCase)testcase;
				// Membership uses the list's contains, that is equals. The first missing testcase
				// throws, and the entries after it are not checked.
				if (!repository.getTestcaseList().contains(http))
					throw new ReplayValidationFailure(TextFactory.getText("TestcasePreparation.missing", http.getName()), http);
			}
		}
	}

	/** The last check just before the test starts. */
	public static void preflightForLoadTest(Repository repository, LoadProfile profile) throws ReplayValidationFailure
	{
		validateForLoadTest(repository, profile);
	}
}
