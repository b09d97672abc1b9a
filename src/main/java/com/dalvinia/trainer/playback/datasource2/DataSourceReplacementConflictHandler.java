/*
 * Decides, per policy, whether a region may take a new source when already replaced regions
 * overlap it. Region conflict exceptions are checked against their region and conflicts. Any other
 * replacement failure counts as resolvable for every policy except NEVER_REPLACE.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.List;

import com.dalvinia.util.Region;
import com.webperfcenter.util.TextFactory;

/**
 * How to give a region a new source when already replaced regions overlap it.
 */
public enum DataSourceReplacementConflictHandler
{
    /** Only when nothing overlaps. */
    NEVER_REPLACE,
    /** Replaces a replaced region with exactly the same bounds. */
    REPLACE_EXACT_MATCH,
    /** Replaces the replaced regions lying wholly inside the new one. */
    REPLACE_COMPLETELY_OVERLAPPED,
    /** Drops every overlapping replaced region. */
    REPLACE_ALL,
    /** Inserts an empty region before the replaced regions starting there. */
    INSERT_BEFORE,
    /** Inserts an empty region after the replaced regions ending there. */
    INSERT_AFTER;

    public String getShortDescription()
    {
        // The text key is the class name plus the constant, e.g.
        // DataSourceReplacementConflictHandler.REPLACE_ALL.
        return TextFactory.getText("DataSourceReplacementConflictHandler." + name());
    }

    public boolean canResolve(DataSourceReplacementException ex)
    {
        if (ex instanceof DataSourceReplacementConflictRegionException)
        {
            DataSourceReplacementConflictRegionException rex = (DataSourceReplacementConflictRegionException)ex;
            return canResolve(rex._region.getOffset(), rex._region.getLength(), rex._conflicts);
        }
        return this != NEVER_REPLACE;
    }

    public boolean canResolve(long offset, long length, List<? extends Region<?, ?>> conflicts)
    {
        // With no overlap every policy resolves, NEVER_REPLACE included.
        if (conflicts.isEmpty())
            return true;
        // The end is exclusive: offset 4 with length 3 covers 4, 5 and 6 and ends at 7.
        long end = offset + length;
        switch (this)
        {
        case REPLACE_EXACT_MATCH:
            // There must be exactly one conflict with the same bounds; two conflicts fail even if
            // one of them matches.
            return conflicts.size() == 1 && conflicts.get(0).getOffset() == offset && conflicts.get(0).getLength() == length;
        case REPLACE_COMPLETELY_OVERLAPPED:
            // Every conflict must lie between offset and end: for a new region from 4 to 10, a
            // conflict from 5 to 9 passes and one from 3 to 6 fails.
            for (Region<?, ?> r : conflicts)
                if (r.getOffset() < offset || r.getOffset() + r.getLength() > end)
                    return false;
            return true;
        case REPLACE_ALL:
            return true;
        case INSERT_BEFORE:
            for (Region<?, ?> r : conflicts)
                if (length != 0 || r.getOffset() != offset)
                    return false;
            return true;
        case INSERT_AFTER:
            for (Region<?, ?> r : conflicts)
                if (length != 0 || r.getOffset() + r.getLength() != offset)
                    return false;
            return true;
        default:
            // NEVER_REPLACE lands here, so it allows only the empty conflict list handled above.
            return false;
        }
    }
}
