/*
 * Runnable that closes a BaseRepositoryEditor, skipped when the editor is already disposed by the
 * time it runs.
 */
package com.dalvinia.plugin.wpicore.editors;

/**
 * Closes a repository editor (without saving) when run on the UI thread.
 */
class CloseEditorRunner implements Runnable
{
	CloseEditorRunner(BaseRepositoryEditor editor)
	{
		_editor = editor;
	}

	public void run()
	{
		if (!_editor.isDisposed())
			_editor.close();
	}

	private final BaseRepositoryEditor _editor;
}
