/*
 * Runnable that calls BaseTestResultEditor.testResultsClosed. It is skipped when the editor is
 * already disposed at run time.
 */
package com.dalvinia.plugin.wpicore.editors;

/**
 * Tells a test result editor, on the UI thread, that its result was removed.
 */
class ResultsClosedRunner implements Runnable
{
	ResultsClosedRunner(BaseTestResultEditor editor)
	{
		_editor = editor;
	}

	public void run()
	{
		if (!_editor.isDisposed())
			_editor.testResultsClosed();
	}

	private final BaseTestResultEditor _editor;
}
