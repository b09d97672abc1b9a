/*
 * Cuts the bytes [offset, offset+length) out of a constant source so they can stand alone, either
 * as a new FixedValueSource or, with keep_author, as the base's own getSourceAt result.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.Arrays;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;

/**
 * Takes a region out of constant bytes as a constant of its own, no longer tied to the source it
 * came from (to be edited by itself).
 */
public class IndependantConstantRegion
{
    /**
     * The bytes [offset, offset+length) of <code>base</code> as a new constant made by
     * <code>init</code>'s author; with <code>keep_author</code> the base's metadata is kept.
     */
    public static ConstantDataSource<Object> removeUpstreamReferencesAndPartition(DataSourceInitializer init,
        ConstantDataSource<?> base, int offset, int length, boolean keep_author)
    {
        // Arrays.copyOfRange throws when offset is negative or past the end, and zero-pads when
        // offset+length runs past it; e.g. "abcdef" at 2 with length 3 gives "cde".
        byte[] bytes = Arrays.copyOfRange(base.getBytes(), offset, offset + length);
        // Only a FixedValueSource carries a charset name; any other constant gives null.
        String charset = base instanceof FixedValueSource ? ((FixedValueSource)base).getCharsetName() : null;
        if (keep_author)
            return ((ConstantDataSource<Object>)(ConstantDataSource<?>)base).getSourceAt(offset, length);
        return new FixedValueSource(init, bytes, charset);
    }
}
