/*
 * Elements of one testcase, with access to the recorded testcase and, for a replay, to the replay
 * and its testcase.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

/**
 * A selection of elements that all belong to one testcase, optionally seen through one of its
 * replays.
 */
public interface ISingleTestcaseMultipleElementsSelection
	extends IMultipleTestcasesMultipleElementsSelection, ITestcaseSelection, IRepositoryElementSelection
{
	/**
	 * @return the recorded testcase, also for a replay selection.
	 */
	public HTTPTestCase getRootTestcase();

	/**
	 * @return the replay's testcase for a replay selection, otherwise the root testcase.
	 */
	public HTTPTestCase getRootOrReplayTestcase();

	/**
	 * Tells whether the selection is seen through a replay; otherwise getReplay gives null.
	 */
	public boolean isReplay();

	/**
	 * @return the replay, or null when the selection is not in a replay.
	 */
	public HTTPTestCaseReplay getReplay();
}
