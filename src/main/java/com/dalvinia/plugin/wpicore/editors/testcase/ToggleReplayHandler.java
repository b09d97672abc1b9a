/*
 * Command handler that toggles between the testcase and a replay through the shared selection
 * context. A listener registered in the constructor updates _last_replay whenever a replay is
 * shown. When switching to a replay, execute asks findReplayToShow which one.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Command com.dalvinia.editor.toggle-replay: switches the editor between the testcase and the
 * replay shown last (the newest replay when none was shown yet, or it is gone).
 */
class ToggleReplayHandler extends AbstractHandler
{
	ToggleReplayHandler(TestcaseEditorPane editor, TestcaseSelectionContext context)
	{
		_editor = editor;
		_context = context;
		// Seeded from the context, so a replay already shown at construction counts as the last
		// one.
		_last_replay = context.getDisplayedReplay();
		context.addListener(new TestcaseSelectionContext.TestcaseChangeListener()
		{
			@Override
			public void testcaseSelectionChanged(TestcaseSelectionContext ctx)
			{
				if (ctx.isReplay())
					_last_replay = ctx.getDisplayedReplay();
			}
		});
	}

	public Object execute(ExecutionEvent event)
	{
		// In replay view the command always returns to the testcase, whichever replay is shown.
		if (_context.isReplay())
		{
			_context.showTestcase();
			return null;
		}
		HTTPTestCaseReplay replay = findReplayToShow();
		if (replay != null)
			_context.showReplay(replay);
		return null;
	}

	/** The last shown replay when it still exists, else the newest; null without replays. */
	HTTPTestCaseReplay findReplayToShow()
	{
		List<HTTPTestCaseReplay> replays = _editor.getCoreData().testcase.getReplays();
		if (replays.isEmpty())
			return null;
		// The remembered replay may have been removed since, so contains checks that it is still
		// in the testcase's list.
		if (_last_replay != null && replays.contains(_last_replay))
			return _last_replay;
		// Falls back to the last entry of the list. With three replays, that is index 2.
		return replays.get(replays.size() - 1);
	}

	@Override
	public boolean isEnabled()
	{
		// Enabled in replay view, so the user can return to the testcase, or when at least one
		// replay exists to switch to.
		return _context.isReplay() || !_editor.getCoreData().testcase.getReplays().isEmpty();
	}

	private final TestcaseEditorPane _editor;
	private final TestcaseSelectionContext _context;
	private HTTPTestCaseReplay _last_replay;
}
