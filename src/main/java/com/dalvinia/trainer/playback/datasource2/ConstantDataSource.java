package com.dalvinia.trainer.playback.datasource2;

/**
 * A source with the same value at every replay, whose parts can themselves be taken as sources.
 */
public interface ConstantDataSource<Implementation> extends PartitionableDataSource<Implementation>
{
    /** The constant bytes. */
    byte[] getBytes();

    /** The part [offset, offset+length) of this constant, as a constant source. */
    ConstantDataSource<Implementation> getSourceAt(int offset, int length);
}
