/*
 * Immutable record of a source's current author, initial author and edit time, serialized along
 * with the source it describes.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * Who made a source and when; the initial author survives edits of a source (a recorded value
 * whose regions were later replaced is still initially recorded).
 */
public class DataSourceMetaData implements Serializable
{
    /**
     * No checks are made: either author may be null, and the analyzer's lookups then return that
     * null as it is.
     */
    public DataSourceMetaData(DataSourceAuthor author, DataSourceAuthor initial_author, long edit_date)
    {
        _author = author;
        _initial_author = initial_author;
        _edit_date = edit_date;
    }

    public DataSourceAuthor getAuthor()
    {
        return _author;
    }

    public DataSourceAuthor getInitialAuthor()
    {
        return _initial_author;
    }

    /** Milliseconds since 1970. */
    public long getEditDate()
    {
        return _edit_date;
    }

    private final DataSourceAuthor _author;
    private final DataSourceAuthor _initial_author;
    private final long _edit_date;
    private static final long serialVersionUID = 1L;
}
