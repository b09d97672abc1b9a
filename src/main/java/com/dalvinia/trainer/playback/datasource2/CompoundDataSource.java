/*
 * Marks sources built from others and exposes the children that tree walks, extractor searches and
 * replacement passes descend into.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.List;

/**
 * A source whose value is made from other sources.
 */
public interface CompoundDataSource<Implementation> extends DataSource<Implementation>
{
    List<DataSource<Implementation>> getReferences();
}
