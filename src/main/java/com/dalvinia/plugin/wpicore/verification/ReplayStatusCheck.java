/*
 * Static checks and error reporting used before a replay. validToReplay tests the testcase and its
 * repository. Both validToReplay and handleError report through one error dialog with a fixed
 * title, opened in the active workbench window.
 */
package com.dalvinia.plugin.wpicore.verification;

import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Checks, before a replay or a load test, that a testcase can be replayed, and tells the user why
 * not when it can't.
 */
public class ReplayStatusCheck
{
	/**
	 * A testcase can be replayed when there is one and, for an HTTP testcase, it is still in its
	 * repository. Otherwise an error is shown and false returned.
	 */
	public static boolean validToReplay(ITestcase testcase, Repository repository)
	{
		if (testcase == null)
		{
			showError(TextFactory.getText("ReplayStatusCheck.no_testcase"));
			return false;
		}
		// Only HTTP testcases are matched against the repository's testcase list; other kinds pass
		// with any repository, even null.
		if (testcase instanceof HTTPTestCase && (repository == null || !repository.getTestcaseList().contains(testcase)))
		{
			showError(TextFactory.getText("ReplayStatusCheck.not_in_repository", testcase.getName()));
			return false;
		}
		return true;
	}

	/** Shows why a testcase is not ready; callable from any thread. */
	public static void handleError(ReplayValidationFailure failure)
	{
		// Logged as well as shown, so the reason stays in the log after the dialog is closed.
		Debug.log.out("ReplayStatusCheck - testcase not ready: " + failure.getMessage());
		showError(failure.getMessage());
	}

	private static void showError(final String message)
	{
		WorkbenchUtils.runInActiveWindow(window -> MessageDialog.openError(window.getShell(), TextFactory.getText("ReplayStatusCheck.title"), message));
	}
}
