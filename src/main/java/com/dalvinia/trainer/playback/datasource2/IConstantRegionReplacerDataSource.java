/*
 * Defines a source made of constant base bytes plus a list of replaced regions. getConflicts
 * reports which existing regions a span would run into before replaceRegion changes them.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.List;

/**
 * Constant bytes with some regions taken from other sources.
 */
public interface IConstantRegionReplacerDataSource<Implementation>
    extends PartitionableDataSource<Implementation>, CompoundDataSource<Implementation>
{
    ConstantDataSource<Implementation> getBaseSource();

    List<RegionReplacerDataSource.Replacement> getReplacements();

    /** The replaced regions that overlap or touch [offset, offset+length). */
    RegionReplacerDataSource.ConflictList getConflicts(int offset, int length);
}
