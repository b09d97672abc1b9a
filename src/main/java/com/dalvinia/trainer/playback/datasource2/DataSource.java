/*
 * Declares what all sources share: a value computed per replay from the implementation object,
 * metadata about who made the source, and a replacement hook. Leaf sources can keep the default
 * hook, which only asks the context about the source itself; compound sources override it to
 * rewrite their children too.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Where a value used at replay comes from. <code>Implementation</code> is what the replay runs in
 * (the virtual user's state for HTTP, or a {@link RealBrowser}); sources that ignore it work in
 * both. Sources are immutable: editing one builds a new tree.
 */
public interface DataSource<Implementation> extends Serializable
{
    /**
     * The value to use now. A read-only buffer positioned at the start of the value.
     */
    ByteBuffer getValue(Implementation implementation);

    /**
     * Who made the source and when; DataSourceAnalyzer also copes with null here.
     */
    DataSourceMetaData getMetaData();

    /**
     * Returns this source with the context's replacements applied to it and to every source it
     * references; the same instance when nothing changed, null when the source is removed.
     */
    default DataSource<Implementation> replaceReferences(DataSourceReplacementContext context)
    {
        return context.replace(this);
    }
}
