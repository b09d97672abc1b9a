/*
 * Listener that replaces the URL viewer's input whenever the selection context changes, wrapping
 * the displayed testcase or replay in a one-element collection.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;

import java.util.Collections;

/**
 * Shows in the URL viewer whichever testcase (the testcase or one of its replays) the editor
 * displays.
 */
class TestcaseSelectionSynchronizer extends TestcaseSelectionContext.TestcaseChangeListener
{
	TestcaseSelectionSynchronizer(UrlViewer viewer)
	{
		_viewer = viewer;
	}

	@Override
	public void testcaseSelectionChanged(TestcaseSelectionContext context)
	{
		// Once the viewer's control is disposed, notifications are dropped instead of touching the
		// widget.
		if (_viewer.getControl().isDisposed())
			return;
		_viewer.setInput(Collections.singleton(context.getDisplayedTestcase()));
	}

	private final UrlViewer _viewer;
}
