/*
 * Reports the region that could not be given a source together with its conflicts, which the
 * conflict handler reads to decide whether a policy resolves it.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.util.Region;

/**
 * A region can't be given a source because already replaced regions overlap it.
 */
public class DataSourceReplacementConflictRegionException extends DataSourceReplacementException
{
    public DataSourceReplacementConflictRegionException(DataSource<?> source, Region<?, ?> region, List<? extends Region<?, ?>> conflicts)
    {
        // The message gives only the number of conflicts, not their bounds.
        super("region " + region + " conflicts with " + conflicts.size() + " replaced regions");
        _source = source;
        _region = region;
        // Copied, so later changes to the caller's list don't alter the report.
        _conflicts = new ArrayList<Region<?, ?>>(conflicts);
    }

    /**
     * These transient fields come back null if the exception is serialized and read again.
     */
    public final transient DataSource<?> _source;
    public final transient Region<?, ?> _region;
    public final transient List<Region<?, ?>> _conflicts;
    private static final long serialVersionUID = 1L;
}
