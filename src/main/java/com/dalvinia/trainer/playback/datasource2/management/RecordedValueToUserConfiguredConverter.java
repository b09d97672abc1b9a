/*
 * Replacement filter that swaps each recorded FixedValueSource for a copy with the same bytes and
 * charset but user-initiated metadata; every other source passes through unchanged.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

/**
 * Turns recorded constants into the same constants set by the user, so they count as configured
 * (and later automatic detection leaves them alone).
 */
public class RecordedValueToUserConfiguredConverter implements DataSourceReplacementContext.ReplacementFilter
{
    @SuppressWarnings("rawtypes")
    public DataSource map(DataSource orig, DataSourceReplacementContext context)
    {
        // Both checks are needed: only fixed values whose author is Recorded are converted, so
        // values made by the user or by other automated authors keep their metadata.
        if (orig instanceof FixedValueSource && AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getAuthor(orig)))
        {
            FixedValueSource fixed = (FixedValueSource)orig;
            return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), fixed.getBytes(), fixed.getCharsetName());
        }
        // Returned as is, so the identity checks further up see no change.
        return orig;
    }
}
