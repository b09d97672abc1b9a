package com.dalvinia.trainer.playback.datasource2;

/**
 * A source over constant bytes whose regions can be given other sources.
 */
public interface PartitionableDataSource<Implementation> extends DataSource<Implementation>
{
    /**
     * Returns a source whose region [offset, offset+length) of the constant bytes takes its value
     * from <code>source</code>; this instance when nothing changes.
     *
     * @throws DataSourceReplacementConflictRegionException when existing replaced regions conflict
     *         and the handler can't resolve that
     */
    PartitionableDataSource<Implementation> replaceRegion(int offset, int length, DataSource<Implementation> source,
        DataSourceReplacementConflictHandler handler);
}
