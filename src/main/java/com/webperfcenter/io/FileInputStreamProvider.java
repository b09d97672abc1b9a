/*
 * Hands out a fresh FileInputStream on the held file at each call, so later content changes are
 * seen; each caller must close the stream it gets, and a missing file fails only then.
 */
package com.webperfcenter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a new stream on a file each time one is asked for, so the file is read as it is then.
 */
public class FileInputStreamProvider
{
    public FileInputStreamProvider(File file)
    {
        _file = file;
    }

    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(_file);
    }

    private final File _file;
}
