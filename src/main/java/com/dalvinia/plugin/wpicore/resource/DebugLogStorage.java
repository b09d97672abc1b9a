/*
 * Presents a DataBlock of log text as read-only editor storage. The file-provider constructor
 * wraps the provider in a DataBlock, so every getContents opens a new stream and sees the log as
 * it is now; an IOException on opening becomes an ERROR CoreException. The charset is fixed at
 * UTF-8 and there is no workspace path.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.FileInputStreamProvider;
import com.dalvinia.blockdata.DataBlock;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A diagnostic log (UTF-8 text) shown read-only: this program's own debug log file, or a log kept
 * with a test result. It is read anew each time its contents are asked for.
 */
public class DebugLogStorage extends TextElementStorage
{
    public DebugLogStorage(String name, DataBlock log)
    {
        _name = name;
        _log = log;
    }

    /**
     * The anonymous block holds no stream itself; it asks log_file for a fresh one on each call.
     */
    public DebugLogStorage(String name, final FileInputStreamProvider log_file)
    {
        this(name, new DataBlock()
        {
            public InputStream getInputStream() throws IOException
            {
                return log_file.getInputStream();
            }
        });
    }

    public InputStream getContents() throws CoreException
    {
        try
        {
            // The caller owns the returned stream and must close it, as for any IStorage.
            return _log.getInputStream();
        }
        catch (IOException e)
        {
            throw new CoreException(new Status(IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e));
        }
    }

    public String getCharset()
    {
        return "UTF-8";
    }

    public IPath getFullPath()
    {
        return null;
    }

    public String getName()
    {
        return _name;
    }

    public boolean isReadOnly()
    {
        return true;
    }

    private final String _name;
    private final DataBlock _log;
}
