/*
 * Contract for the control that switches between the testcase and its replays. Implementers
 * receive replay start and stop notices and expose their widget and the selection context they
 * drive.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import org.eclipse.swt.widgets.Control;

/**
 * The bar choosing which replay (or the testcase itself) the testcase editor shows. It is told
 * when a replay of the testcase starts and stops.
 */
public interface IReplaySelectionBar
{
	void handleReplayStarted(HTTPTestCaseReplay replay);

	void handleReplayStopped(HTTPTestCaseReplay replay);

	Control getControl();

	TestcaseSelectionContext getSelectionContext();

	/** Shows the testcase's current replays again. */
	void refresh();
}
