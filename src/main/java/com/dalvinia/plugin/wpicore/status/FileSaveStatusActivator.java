/*
 * Registers with the repository save manager when constructed and stays registered until dispose
 * is called. On a save start it remembers the operation, passes it to the view's file save panel
 * if one exists, and switches the view to that panel. On finish it clears the operation and queues
 * the switch back to the memory panel on the display thread.
 */
package com.dalvinia.plugin.wpicore.status;

import org.eclipse.ui.PlatformUI;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.RepositorySaveOperation;

/**
 * Brings the file save panel of a status view to the front while a repository is saved, and back
 * to the memory panel when the save is done. The save manager counts these listeners to know
 * that a status view shows the progress.
 */
public class FileSaveStatusActivator implements RepositorySaveListener
{
    public FileSaveStatusActivator(StatusView view)
    {
        _view = view;
        RepositoryManager.getInstance().getSaveManager().addSaveListener(this);
    }

    /** The save in progress, or null. */
    public RepositorySaveOperation getCurrentOperation()
    {
        return _operation;
    }

    @Override
    public void saveStarted(RepositorySaveOperation operation)
    {
        // Stored before the disposed check, so a file save panel built later can still pick up the
        // running save through getCurrentOperation.
        _operation = operation;
        if (_view.isDisposed())
            return;
        FileSaveStatusPanel panel = _view._file_save_panel;
        if (panel != null)
            panel.showOperation(operation);
        _view.showFileSave();
    }

    @Override
    public void saveFinished(RepositorySaveOperation operation)
    {
        // Cleared even when the view is gone, so no finished save is reported afterwards.
        _operation = null;
        if (_view.isDisposed())
            return;
        // the view switches to the file save panel on the display thread: the switch back is
        // queued there too, after it
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            // Checked again inside the task because the view may be disposed between queuing and
            // running.
            if (!_view.isDisposed())
                _view.showMemory();
        });
    }

    public void dispose()
    {
        RepositoryManager.getInstance().getSaveManager().removeSaveListener(this);
    }

    private final StatusView _view;
    private volatile RepositorySaveOperation _operation;
}
