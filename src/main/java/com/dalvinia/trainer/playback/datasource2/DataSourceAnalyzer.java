/*
 * Answers authorship questions and walks source trees through CompoundDataSource references. The
 * walk is depth-first and visits each instance once by identity, so shared subtrees and cycles are
 * not repeated; the type search is built on it.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Questions about a source tree: who made it, and which sources it references.
 */
public class DataSourceAnalyzer
{
    public static DataSourceAuthor getAuthor(DataSource<?> source)
    {
        // Null when there is no source or no metadata.
        return source == null || source.getMetaData() == null ? null : source.getMetaData().getAuthor();
    }

    /**
     * Who first made the value: for constant bytes with replaced regions, the author of the
     * constant bytes (the recording) unless a region was replaced.
     */
    public static DataSourceAuthor getInitialAuthor(DataSource<?> source)
    {
        // Recursive, so nested replacers with no replacements are all looked through down to the
        // first real base.
        if (source instanceof IConstantRegionReplacerDataSource && ((IConstantRegionReplacerDataSource<?>)source).getReplacements().isEmpty())
            return getInitialAuthor(((IConstantRegionReplacerDataSource<?>)source).getBaseSource());
        return source == null || source.getMetaData() == null ? null : source.getMetaData().getInitialAuthor();
    }

    public static boolean isSpecificallyAuthoredBy(DataSource<?> source, DataSourceAuthor author)
    {
        // A null author never matches, not even a source that has no author.
        return author != null && author.equals(getAuthor(source));
    }

    /** Every source of the tree, the root first, each once. */
    @SuppressWarnings("rawtypes")
    public static Iterable<DataSource> dataSourceIterator(DataSource<?> root)
    {
        List<DataSource> found = new ArrayList<DataSource>();
        // The set works by identity, so two equal but distinct sources are both listed, while one
        // instance reached twice is listed once.
        collect(root, found, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        return found;
    }

    public static <T> Set<T> findReferencedDataSourcesOfType(DataSource<?> root, Class<T> type)
    {
        // Insertion order makes results follow walk order: the root first, then children
        // depth-first in reference order.
        Set<T> found = new LinkedHashSet<T>();
        for (Object source : dataSourceIterator(root))
            if (type.isInstance(source))
                found.add(type.cast(source));
        return found;
    }

    @SuppressWarnings("rawtypes")
    private static void collect(DataSource<?> source, List<DataSource> found, Set<Object> seen)
    {
        // Checking seen before adding stops at a repeat, which also ends cycles; null children are
        // skipped. For a concatenation of a and b where b also references a, the order is root, a,
        // b.
        if (source == null || !seen.add(source))
            return;
        found.add(source);
        if (source instanceof CompoundDataSource)
            for (DataSource<?> child : ((CompoundDataSource<?>)source).getReferences())
                collect(child, found, seen);
    }
}
