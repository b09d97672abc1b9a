/*
 * Builds a value by copying recorded base bytes and splicing in child sources' values over given
 * regions. The replacements form an immutable list that must be ascending by offset and
 * non-overlapping, because getValue walks it once from left to right. replaceRegion and
 * replaceReferences never change that list. They return this when nothing changes, or else a new
 * instance sharing the base and metadata. getConflicts is the overlap test that replaceRegion
 * relies on to decide what a new region collides with.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.util.Region;
import com.dalvinia.util.SimpleRegion;

/**
 * Constant bytes (a recorded request, URL or field) in which some regions take their value from
 * other sources at replay.
 */
public class RegionReplacerDataSource implements IConstantRegionReplacerDataSource<Object>, RequestDataSource, UrlDataSource,
    LabeledDataSource
{
    /** A region [offset, offset+length) of the constant bytes and the source replacing it. */
    public static class Replacement implements Serializable
    {
        /**
         * Nothing is checked here; the region must lie inside the base bytes and must not overlap
         * other regions, or getValue fails.
         */
        public Replacement(int offset, int length, DataSource<Object> source)
        {
            _offset = offset;
            _length = length;
            _source = source;
        }

        public int getOffset()
        {
            return _offset;
        }

        public int getLength()
        {
            return _length;
        }

        /**
         * Exclusive end; e.g. offset 2 with length 3 gives 5.
         */
        public int getEnd()
        {
            return _offset + _length;
        }

        public DataSource<Object> getSource()
        {
            return _source;
        }

        /**
         * Two non-empty regions conflict only if they share a byte, so [2,5) and [5,7) do not.
         * When either side is empty, touching counts, so an insertion point at 5 conflicts with
         * both [2,5) and [5,7).
         */
        boolean overlaps(int offset, int length)
        {
            if (length == 0 || _length == 0)
                return _offset <= offset + length && offset <= getEnd();
            return _offset < offset + length && offset < getEnd();
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Replacement))
                return false;
            Replacement r = (Replacement)o;
            // Sources are compared by identity, which lets replaceRegion spot an unchanged list
            // through List.equals.
            return r._offset == _offset && r._length == _length && r._source == _source;
        }

        @Override
        public int hashCode()
        {
            // Leaves the source out; this stays consistent with equals, since equal replacements
            // share offset and length.
            return _offset * 31 + _length;
        }

        @Override
        public String toString()
        {
            return "[" + _offset + "," + getEnd() + ")=" + _source;
        }

        private final int _offset;
        private final int _length;
        private final DataSource<Object> _source;
        private static final long serialVersionUID = 1L;
    }

    /** The replaced regions found in a span. */
    public static class ConflictList
    {
        /**
         * Keeps the given list as is, without copying it.
         */
        ConflictList(List<Replacement> conflicts)
        {
            _conflicts = conflicts;
        }

        public List<Replacement> getConflicts()
        {
            return _conflicts;
        }

        private final List<Replacement> _conflicts;
    }

    public RegionReplacerDataSource(ConstantDataSource<Object> base, List<Replacement> replacements, DataSourceMetaData meta)
    {
        _base = base;
        // Copied before wrapping, so later changes to the caller's list never reach this source;
        // the order is taken as given.
        _replacements = Collections.unmodifiableList(new ArrayList<Replacement>(replacements));
        _meta = meta;
    }

    /**
     * Writes the base bytes up to each region, then the child's value, then the tail after the
     * last region. E.g. base "a=1&b=2" with [2,3) replaced by a source giving "42": "a=", then
     * "42", then "&b=2" from 3, making "a=42&b=2". A region out of order gives a negative write
     * length, and the stream throws.
     */
    public ByteBuffer getValue(Object implementation)
    {
        byte[] base = _base.getBytes();
        // The extra 64 bytes only set the initial capacity; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(base.length + 64);
        int pos = 0;
        for (Replacement r : _replacements)
        {
            out.write(base, pos, r.getOffset() - pos);
            ByteBuffer value = r.getSource().getValue(implementation);
            // A null child value writes nothing, but pos still skips the recorded bytes of the
            // region.
            if (value != null)
            {
                byte[] bytes = new byte[value.remaining()];
                // Reads a duplicate, so the child's buffer position stays as it was and the buffer
                // can be read again.
                value.duplicate().get(bytes);
                out.write(bytes, 0, bytes.length);
            }
            pos = r.getEnd();
        }
        out.write(base, pos, base.length - pos);
        // Read-only, so callers cannot write into the assembled bytes.
        return ByteBuffer.wrap(out.toByteArray()).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public ConstantDataSource<Object> getBaseSource()
    {
        return _base;
    }

    public List<Replacement> getReplacements()
    {
        return _replacements;
    }

    /**
     * One entry per replacement in list order; a source that replaces two regions appears twice.
     */
    public List<DataSource<Object>> getReferences()
    {
        List<DataSource<Object>> refs = new ArrayList<DataSource<Object>>(_replacements.size());
        for (Replacement r : _replacements)
            refs.add(r.getSource());
        return refs;
    }

    /**
     * Matches by identity and returns the recorded text that the child replaces, decoded as UTF-8.
     * E.g. base "user=bob" with [5,8) replaced gives "bob". Returns null when the child is not one
     * of the replacements.
     */
    public String getLabelForChild(DataSource<?> child)
    {
        for (Replacement r : _replacements)
            if (r.getSource() == child)
                return new String(_base.getBytes(), r.getOffset(), r.getLength(), StandardCharsets.UTF_8);
        return null;
    }

    /**
     * The scan runs in list order, so the result stays sorted by offset.
     */
    public ConflictList getConflicts(int offset, int length)
    {
        List<Replacement> found = new ArrayList<Replacement>();
        for (Replacement r : _replacements)
            if (r.overlaps(offset, length))
                found.add(r);
        return new ConflictList(found);
    }

    public PartitionableDataSource<Object> replaceRegion(int offset, int length, DataSource<Object> source,
        DataSourceReplacementConflictHandler handler)
    {
        // The handler decides whether the conflicts found here can be resolved; if it says no, the
        // exception carries the new span and the conflicting regions.
        List<Replacement> conflicts = getConflicts(offset, length).getConflicts();
        // The handler sees only the plain regions, not the replacements with their sources.
        List<Region<?, ?>> regions = new ArrayList<Region<?, ?>>(conflicts.size());
        for (Replacement r : conflicts)
            regions.add(new SimpleRegion(r.getOffset(), r.getLength()));
        if (!handler.canResolve(offset, length, regions))
            throw new DataSourceReplacementConflictRegionException(source, new SimpleRegion(offset, length), regions);

        List<Replacement> list = new ArrayList<Replacement>(_replacements);
        int index;
        // Handlers are compared by identity. INSERT_BEFORE puts the new region at the first
        // conflict's index, and INSERT_AFTER puts it right after the last conflict. Any other
        // handler removes the conflicts and takes their place.
        if (conflicts.isEmpty())
        {
            // With no conflict, the new region goes after every replacement starting at or before
            // offset, which keeps the offset order; e.g. regions at 2 and 10 with offset 6 give
            // index 1.
            index = 0;
            while (index < list.size() && list.get(index).getOffset() <= offset)
                index++;
        }
        else if (handler == DataSourceReplacementConflictHandler.INSERT_BEFORE)
            index = list.indexOf(conflicts.get(0));
        else if (handler == DataSourceReplacementConflictHandler.INSERT_AFTER)
            index = list.indexOf(conflicts.get(conflicts.size() - 1)) + 1;
        else
        {
            // Replacing a region with the very same source over the same span changes nothing.
            if (conflicts.size() == 1 && conflicts.get(0).getSource() == source && conflicts.get(0).getOffset() == offset
                && conflicts.get(0).getLength() == length)
                return this;
            // Taken before removeAll: the conflicts are in list order, so the first one's index is
            // where the new region belongs once they are all gone.
            index = list.indexOf(conflicts.get(0));
            list.removeAll(conflicts);
        }
        // The constant's own bytes for the region just restore the recorded content.
        boolean restores = source instanceof ConstantDataSource && length > 0
            && Arrays.equals(((ConstantDataSource<?>)source).getBytes(), Arrays.copyOfRange(_base.getBytes(), offset, offset + length));
        // A null source only removes the conflicts. A zero-length span never counts as restoring.
        if (!restores && source != null)
            list.add(index, new Replacement(offset, length, source));
        // An unchanged list returns this, so callers can test for a change by identity.
        if (list.equals(_replacements))
            return this;
        return new RegionReplacerDataSource(_base, list, _meta);
    }

    @Override
    public DataSource<Object> replaceReferences(DataSourceReplacementContext context)
    {
        // The context may substitute this whole node; in that case the children are not visited.
        DataSource<Object> self = context.replace(this);
        if (self != this)
            return self;
        List<Replacement> list = new ArrayList<Replacement>(_replacements.size());
        boolean changed = false;
        for (Replacement r : _replacements)
        {
            // Each child is rewritten recursively. A null result drops that replacement, so its
            // region reverts to the recorded bytes in getValue, and it counts as a change.
            DataSource<Object> source = r.getSource().replaceReferences(context);
            changed |= source != r.getSource();
            if (source != null)
                list.add(source == r.getSource() ? r : new Replacement(r.getOffset(), r.getLength(), source));
        }
        // A new instance is built only when something changed; either way the outcome is passed to
        // context.record with this node.
        return context.record(this, changed ? new RegionReplacerDataSource(_base, list, _meta) : this);
    }

    @Override
    public String toString()
    {
        // Shows the base alone, without the replacements.
        return _base.toString();
    }

    private final ConstantDataSource<Object> _base;
    private final List<Replacement> _replacements;
    private final DataSourceMetaData _meta;
    private static final long serialVersionUID = 1L;
}
