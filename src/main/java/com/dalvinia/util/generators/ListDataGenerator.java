/*
 * Takes each value from a fixed copy of a list, either cycling by row index or drawing at random
 * with repeats.
 */
package com.dalvinia.util.generators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Values taken from a list: in list order, starting over at its end, or picked at random.
 */
public class ListDataGenerator extends DataGenerator
{
    private static final long serialVersionUID = 1L;

    public ListDataGenerator(List<String> values, boolean random_order)
    {
        // Empty lists are refused because both index % size and nextInt(size) need a size above 0.
        if (values.isEmpty())
            throw new IllegalArgumentException("no values to choose from");
        // A copy, so later changes to the caller's list do not affect the values; getValues
        // returns this copy itself.
        _values = new ArrayList<String>(values);
        _random_order = random_order;
    }

    public List<String> getValues()
    {
        return _values;
    }

    public boolean isRandomOrder()
    {
        return _random_order;
    }

    @Override
    protected String generateValue(int index, Random random)
    {
        // In list order with 3 values, row 4 gives index 4 % 3 = 1, the second value.
        return _values.get(_random_order ? random.nextInt(_values.size()) : index % _values.size());
    }

    private final ArrayList<String> _values;
    private final boolean _random_order;
}
