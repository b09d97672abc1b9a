/*
 * Opens a WptRepository from its own source file as a runnable for a progress service, mapping
 * byte progress to a fixed 1000-unit task. Open failures are wrapped in InvocationTargetException,
 * the monitor is always marked done, and cancellation is checked only once the open has finished.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Reads one repository from its file under a progress monitor. Cancelling stops at the end of the
 * read with InterruptedException; read errors come out as InvocationTargetException.
 */
public class SingleRepositoryLoader implements IRunnableWithProgress
{
    private final WptRepository _repository;

    public SingleRepositoryLoader(WptRepository repo)
    {
        _repository = repo;
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        monitor.beginTask(TextFactory.getText("SingleRepositoryLoader.task", _repository.getSource().getName()), 1000);
        try
        {
            _repository.open(_repository.getSource(), new OpenProgressListener()
            {
                // Thousandths already passed to worked, so each call reports only the increase.
                private int _reported;

                public void fileProgress(int files_completed, int total_files)
                {
                }

                public void openBytesProgress(int bytes_read, long total_bytes)
                {
                    // Example: with 4000 bytes in all, 1000 read gives 250 and worked(250); 3000
                    // read next gives 750 and worked(500). The long multiply keeps 1000 times a
                    // large byte count from overflowing int; a total of zero or less reports
                    // nothing.
                    int done = total_bytes <= 0 ? 0 : (int)(1000L * bytes_read / total_bytes);
                    monitor.worked(done - _reported);
                    _reported = done;
                }

                public void fileError(Repository repo, IOException exception)
                {
                }
            });
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new InvocationTargetException(e);
        }
        finally
        {
            monitor.done();
        }
        // Cancelling does not stop the open; it is seen only here, after the whole read.
        if (monitor.isCanceled())
            throw new InterruptedException();
    }
}
