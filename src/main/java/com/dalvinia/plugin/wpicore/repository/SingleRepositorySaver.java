/*
 * Saves a WptRepository as a runnable for a progress service, with an indeterminate task named
 * after the source file. The save runs in one step, so there is no progress and no check for
 * cancellation; an IOException is wrapped in InvocationTargetException.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.WptRepository;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;

/**
 * Writes one repository to its file (used to create a new, empty one). Write errors come out as
 * InvocationTargetException.
 */
public class SingleRepositorySaver implements IRunnableWithProgress
{
    private final WptRepository _repository;
    final IShellProvider _shell_provider;

    /**
     * @param shells the shell of the container running the save, for callers that prompt
     */
    public SingleRepositorySaver(WptRepository repo, IShellProvider shells)
    {
        _repository = repo;
        _shell_provider = shells;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException
    {
        // IProgressMonitor.UNKNOWN because save reports no progress of its own.
        monitor.beginTask(TextFactory.getText("SingleRepositorySaver.task", _repository.getSource().getName()), IProgressMonitor.UNKNOWN);
        try
        {
            _repository.save();
        }
        catch (IOException e)
        {
            throw new InvocationTargetException(e);
        }
        finally
        {
            // In finally so the monitor ends whether the save succeeded or threw.
            monitor.done();
        }
    }
}
