/*
 * Supplies the whole content of a file as the value, read from disk on every call, so changes to
 * the file show up in later replays.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The content of a file, read when the request is sent (a file upload).
 */
public class FileUploadDataSource implements DataSource<Object>
{
    public FileUploadDataSource(DataSourceInitializer init, String path)
    {
        _meta = init.createMetaData();
        _path = path;
    }

    public ByteBuffer getValue(Object implementation)
    {
        try
        {
            // The whole file is loaded into memory at once, and its bytes go unchanged into a
            // read-only buffer.
            return ByteBuffer.wrap(Files.readAllBytes(Paths.get(_path))).asReadOnlyBuffer();
        }
        catch (IOException e)
        {
            // A read failure, such as a missing file, surfaces as an unchecked exception because
            // getValue cannot declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public String getPath()
    {
        return _path;
    }

    private final DataSourceMetaData _meta;
    private final String _path;
    private static final long serialVersionUID = 1L;
}
