/*
 * Produces the current time as text each time it is evaluated, encoded as UTF-8.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current date and time in a SimpleDateFormat pattern; "ms" gives milliseconds since 1970.
 */
public class FormattedDateDataSource implements DataSource<Object>
{
    public FormattedDateDataSource(DataSourceInitializer init, String pattern)
    {
        _meta = init.createMetaData();
        _pattern = pattern;
    }

    public ByteBuffer getValue(Object implementation)
    {
        // A fresh formatter on each call means no instance is shared between calls. The US locale
        // fixes month and day names whatever the machine's locale is. An invalid pattern throws
        // here, at replay, not when the source is built.
        String text = "ms".equals(_pattern) ? Long.toString(System.currentTimeMillis())
            : new SimpleDateFormat(_pattern, Locale.US).format(new Date());
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public String getPattern()
    {
        return _pattern;
    }

    private final DataSourceMetaData _meta;
    private final String _pattern;
    private static final long serialVersionUID = 1L;
}
