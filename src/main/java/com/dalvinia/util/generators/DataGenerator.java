/*
 * Base for column value generators: generate runs the loop and checks for cancellation, and
 * subclasses supply only generateValue for each row index. Instances are serializable, so the
 * settings can be stored with the column.
 */
package com.dalvinia.util.generators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Makes values to fill a dataset column. Kept with the column so the fill dialog reopens with the
 * same settings.
 */
public abstract class DataGenerator implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Random letters and digits, 8 characters long. */
    public static final DataGenerator DEFAULT = new RandomDataGenerator(RandomDataGenerator.ALPHANUMERIC, 8, 8);

    /**
     * Makes quantity values, stopping early (with the values made so far) once keep_going turns
     * false or the thread is interrupted.
     */
    public List<String> generate(int quantity, AtomicBoolean keep_going)
    {
        // A quantity of zero or less gives an empty list; the max keeps ArrayList from rejecting a
        // negative capacity.
        List<String> values = new ArrayList<String>(Math.max(0, quantity));
        // A fresh Random on each call, so repeated runs give different values.
        Random random = new Random();
        // Cancellation is checked before each value; keep_going is never read when quantity is 0.
        for (int i = 0; i < quantity && keep_going.get() && !Thread.currentThread().isInterrupted(); i++)
            values.add(generateValue(i, random));
        return values;
    }

    /** The value for the given row of the run. */
    protected abstract String generateValue(int index, Random random);
}
