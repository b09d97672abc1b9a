/*
 * Runnable that passes an opened repository to BaseRepositoryEditor.repositoryAvailable. It does
 * nothing if the editor was disposed before the task ran.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.repository.Repository;

/**
 * Hands an opened repository to its editor on the UI thread.
 */
class RepoAvailableRunner implements Runnable
{
	RepoAvailableRunner(BaseRepositoryEditor editor, Repository repository)
	{
		_editor = editor;
		_repository = repository;
	}

	public void run()
	{
		if (!_editor.isDisposed())
			_editor.repositoryAvailable(_repository);
	}

	private final BaseRepositoryEditor _editor;
	private final Repository _repository;
}
