/*
 * Static overlap tests for offset/length ranges, where a range covers offset up to offset+length,
 * exclusive. findConflicts applies the test to each region and wraps the matches together with the
 * queried range.
 */
package com.dalvinia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlap rules for ranges on a line, each given as offset and length.
 */
public class Coordinates1D
{
    /**
     * True when the ranges share a position. An empty range overlaps a range that holds or borders
     * its position (an insertion point at either end of a region touches that region).
     */
    public static boolean doRangesOverlap(int offset1, int length1, int offset2, int length2)
    {
        // Empty ranges use inclusive bounds: an insertion point at 5 overlaps [5,8) and [2,5), but
        // not [6,8).
        if (length1 == 0 || length2 == 0)
            return offset1 <= offset2 + length2 && offset2 <= offset1 + length1;
        // Non-empty ranges use strict bounds: [2,5) and [5,8) only touch, so they do not overlap.
        return offset1 < offset2 + length2 && offset2 < offset1 + length1;
    }

    /** The regions that overlap the given range, in their order. */
    public static <T extends Region<?, ?>> ConflictListRegion<T> findConflicts(int offset, int length, Iterable<? extends T> regions)
    {
        List<T> conflicts = new ArrayList<T>();
        // Regions are kept in iteration order; none matching gives an empty list.
        for (T r : regions)
        {
            if (doRangesOverlap(offset, length, r.getOffset(), r.getLength()))
                conflicts.add(r);
        }
        return new ConflictListRegion<T>(offset, length, conflicts);
    }
}
