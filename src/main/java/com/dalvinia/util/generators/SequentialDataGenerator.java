/*
 * Makes numbered values computed from the row index alone, so no state changes between calls and
 * every run restarts at the start value. generate is overridden so that the stored count is used
 * when the caller asks for no quantity.
 */
package com.dalvinia.util.generators;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Numbers counting from a start value by a fixed step, each between a prefix and a suffix, e.g.
 * "user1", "user2", ...
 */
public class SequentialDataGenerator extends DataGenerator
{
    private static final long serialVersionUID = 1L;

    public SequentialDataGenerator(long start, long increment, String prefix, String suffix)
    {
        _start = start;
        _increment = increment;
        // A null prefix or suffix becomes empty, so the values never contain "null".
        _prefix = prefix == null ? "" : prefix;
        _suffix = suffix == null ? "" : suffix;
    }

    /** A sequence of count values that is made whole even when no quantity is asked for. */
    public SequentialDataGenerator(long start, long increment, String prefix, String suffix, int count)
    {
        this(start, increment, prefix, suffix);
        // Only this constructor sets the count; the four-argument constructor leaves it at 0.
        _count = count;
    }

    /** The number of values made when no quantity is given (0: none). */
    public int getCount()
    {
        return _count;
    }

    @Override
    public List<String> generate(int quantity, AtomicBoolean keep_going)
    {
        // A quantity of 0 or less falls back to the stored count: with count 10, generate(0, ...)
        // makes ten values, and with count 0 it makes none.
        return super.generate(quantity > 0 ? quantity : _count, keep_going);
    }

    public long getStart()
    {
        return _start;
    }

    public long getIncrement()
    {
        return _increment;
    }

    public String getPrefix()
    {
        return _prefix;
    }

    public String getSuffix()
    {
        return _suffix;
    }

    @Override
    protected String generateValue(int index, Random random)
    {
        // index is widened to long before the multiply, so the product is computed in long
        // arithmetic. Start 1, increment 2 and prefix "user" give "user1", "user3", "user5".
        return _prefix + (_start + index * _increment) + _suffix;
    }

    private final long _start;
    private final long _increment;
    private final String _prefix;
    private final String _suffix;
    private int _count;
}
