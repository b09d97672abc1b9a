package com.dalvinia.trainer.playback.datasource2;

/**
 * The source of a whole HTTP request: the recorded request bytes, with the regions of its fields
 * replaced by their sources.
 */
public interface RequestDataSource extends PartitionableDataSource<Object>
{
}
