/*
 * A SimpleRegion's offset and length plus the regions that overlap it, as built by
 * Coordinates1D.findConflicts. The list is stored as given.
 */
package com.dalvinia.util;

import java.util.List;

/**
 * A range of positions together with the regions that overlap it.
 */
public class ConflictListRegion<T extends Region<?, ?>> extends SimpleRegion
{
    public ConflictListRegion(int offset, int length, List<T> conflicts)
    {
        super(offset, length);
        _conflicts = conflicts;
    }

    public List<T> getConflicts()
    {
        return _conflicts;
    }

    private final List<T> _conflicts;
}
