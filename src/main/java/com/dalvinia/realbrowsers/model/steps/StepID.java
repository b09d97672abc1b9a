/*
 * Gives each step a random UUID string as its identity and compares ids by that string alone, so
 * any copy of a StepID equals the original and works as a map or set key.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Identifies a step within its testcase; a step's edited copies keep its id. */
public final class StepID implements Serializable
{
    public StepID()
    {
        _id = UUID.randomUUID().toString();
    }

    /** The ids of the steps (or StepIDs) given; other objects are skipped. */
    public static Set<StepID> resolveAll(Collection<?> steps)
    {
        Set<StepID> result = new LinkedHashSet<StepID>();
        for (Object o : steps)
        {
            if (o instanceof StepID)
                result.add((StepID)o);
            else if (o instanceof ToStep)
                result.add(((ToStep)o).toStep().toStepID());
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof StepID && ((StepID)o)._id.equals(_id);
    }

    @Override
    public int hashCode()
    {
        return _id.hashCode();
    }

    @Override
    public String toString()
    {
        return _id;
    }

    private static final long serialVersionUID = 1L;

    private final String _id;
}
