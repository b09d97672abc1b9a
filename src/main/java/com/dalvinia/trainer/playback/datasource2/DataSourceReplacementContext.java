/*
 * Carries the state of one replacement pass over source trees. A source calls replace for itself
 * first and, if it is compound, calls record after rebuilding from its children. Both store the
 * outcome in an identity map, so any later visit of the same instance returns the same result.
 * Substitutions take precedence over the filter, and a source with neither keeps itself.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;

/**
 * One pass of replacing sources throughout source trees: explicit substitutions, or a filter that
 * maps each source (to itself, to another source, or to null to remove it). Remembers what each
 * visited source became.
 */
public class DataSourceReplacementContext
{
    /**
     * Maps one source of the tree; returning <code>orig</code> keeps it (and goes on into its
     * references), null removes it.
     */
    public interface ReplacementFilter
    {
        @SuppressWarnings("rawtypes")
        DataSource map(DataSource orig, DataSourceReplacementContext context);
    }

    public DataSourceReplacementContext()
    {
        // No filter is set, so only substitutions registered later apply.
        this(null, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null);
    }

    public DataSourceReplacementContext(ReplacementFilter filter, DataSourceReplacementConflictHandler handler,
        DataSourceRemovalContext removal)
    {
        _filter = filter;
        _handler = handler;
        _removal = removal;
    }

    /** Every occurrence of <code>old_source</code> becomes <code>new_source</code>. */
    public void substitueReplacement(DataSource<?> old_source, DataSource<?> new_source)
    {
        // Register before the pass: replace caches its first answer for each source, so a
        // substitution added after that source was visited has no effect.
        _substitutions.put(old_source, new_source);
    }

    /** What the source became in this pass; the source itself when it was not replaced. */
    public DataSource<?> lookupReplacedValue(DataSource<?> source)
    {
        // containsKey is needed because a removed source is stored as null; for it this returns
        // null, not the source.
        return _done.containsKey(source) ? _done.get(source) : source;
    }

    /**
     * The replacement of the source itself, without looking into its references: the source
     * unchanged when neither a substitution nor the filter replaces it.
     */
    @SuppressWarnings("unchecked")
    public <I> DataSource<I> replace(DataSource<I> source)
    {
        // Cached answers come first, whether stored by replace or by record, so a compound source
        // that was already rebuilt returns its rebuilt form.
        if (_done.containsKey(source))
            return (DataSource<I>)_done.get(source);
        DataSource<?> result = source;
        if (_substitutions.containsKey(source))
            result = _substitutions.get(source);
        else if (_filter != null)
            result = _filter.map(source, this);
        // The result is cached even when it is the source itself, so the filter runs at most once
        // per instance.
        _done.put(source, result);
        return (DataSource<I>)result;
    }

    /** Notes that a compound source was rebuilt as <code>result</code>; returns it. */
    public <I> DataSource<I> record(DataSource<I> source, DataSource<I> result)
    {
        // Overwrites the entry that replace stored for the same source, so lookups see the rebuilt
        // form.
        _done.put(source, result);
        return result;
    }

    private final ReplacementFilter _filter;
    private final DataSourceReplacementConflictHandler _handler;
    private final DataSourceRemovalContext _removal;
    private final IdentityHashMap<DataSource<?>, DataSource<?>> _substitutions = new IdentityHashMap<DataSource<?>, DataSource<?>>();
    /**
     * Identity maps: distinct but equal sources are replaced separately.
     */
    private final IdentityHashMap<DataSource<?>, DataSource<?>> _done = new IdentityHashMap<DataSource<?>, DataSource<?>>();
}
