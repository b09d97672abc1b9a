/*
 * Fixes an author once, then stamps the metadata of each new source with that author, as both
 * current and initial author, and with the current time.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * Says who creates the sources built with it, and stamps their metadata.
 */
public class DataSourceInitializer
{
    private DataSourceInitializer(DataSourceAuthor author)
    {
        _author = author;
    }

    /** Sources configured by the person using the program. */
    public static DataSourceInitializer createUserInitiatedContext()
    {
        // The account name of the JVM's user, or an empty name when the property is absent.
        return new DataSourceInitializer(new HumanDataSourceAuthor(System.getProperty("user.name", "")));
    }

    public static DataSourceInitializer createNewContext(DataSourceAuthor author)
    {
        return new DataSourceInitializer(author);
    }

    public DataSourceMetaData createMetaData()
    {
        // Each call reads the clock, so two sources from one initializer can carry different edit
        // dates.
        return new DataSourceMetaData(_author, _author, System.currentTimeMillis());
    }

    private final DataSourceAuthor _author;
}
