/*
 * Gives a stored path as an absolute path, resolved at replay time on the machine that replays and
 * encoded as UTF-8.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The absolute path of a file on the machine that replays.
 */
public class FilePathDataSource implements DataSource<Object>
{
    public FilePathDataSource(DataSourceInitializer init, String path)
    {
        _meta = init.createMetaData();
        _path = path;
    }

    public ByteBuffer getValue(Object implementation)
    {
        // A relative path resolves against the JVM's working directory on each call, so
        // reports/a.txt gives that directory followed by reports/a.txt; the file need not exist.
        return ByteBuffer.wrap(new File(_path).getAbsolutePath().getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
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
