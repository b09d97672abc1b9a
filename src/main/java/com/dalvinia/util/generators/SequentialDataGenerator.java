package com.dalvinia.util.generators;

import java.util.Random;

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
        _prefix = prefix == null ? "" : prefix;
        _suffix = suffix == null ? "" : suffix;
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
        return _prefix + (_start + index * _increment) + _suffix;
    }

    private final long _start;
    private final long _increment;
    private final String _prefix;
    private final String _suffix;
}
