/*
 * Static factory for a complete x-dynaTrace header line whose VU value comes from a given source;
 * the private constructor keeps the class from being instantiated.
 */
package com.dalvinia.trainer.playback.datasource2.special;

import java.util.Arrays;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * The x-dynaTrace request header that tags each request with the virtual user, for a server
 * monitored by Dynatrace.
 */
public class DynatraceDatasource
{
    private DynatraceDatasource()
    {
    }

    /** A whole header line "x-dynaTrace: VU=&lt;value&gt;", made by the Dynatrace author. */
    @SuppressWarnings("rawtypes")
    public static DataSource<Object> createDynatraceHeaderFor(DataSource vu_source)
    {
        // One initializer tagged with the Dynatrace author is shared by the concatenation and both
        // fixed parts, so all three carry that author.
        DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.DynaTrace);
        // E.g. a VU source giving "7" yields "x-dynaTrace: VU=7\r\n"; the CRLF ends the header
        // line.
        return new ConcatenatingDataSource(init, Arrays.asList(new FixedValueSource(init, "x-dynaTrace: VU="), vu_source,
            new FixedValueSource(init, "\r\n")));
    }
}
