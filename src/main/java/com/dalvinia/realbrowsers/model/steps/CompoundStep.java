/*
 * Holds an ordered list of child steps and lets editors insert, remove and replace children by
 * step id, exposing them only as a read-only view.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A step made of child steps, played in order. */
public class CompoundStep extends Step
{
    public CompoundStep(String description)
    {
        setCustomDescription(description);
    }

    @Override
    public List<Step> getChildSteps()
    {
        // The view is read-only but reflects later changes; edits must go through add, remove and
        // replace.
        return Collections.unmodifiableList(_children);
    }

    /** Inserts the step at the index (clamped to the children). */
    public void add(int index, Step step)
    {
        // An out-of-range index is clamped instead of throwing, e.g. -3 inserts first, and 10 with
        // 4 children appends.
        _children.add(Math.max(0, Math.min(index, _children.size())), step);
    }

    public void add(Step step)
    {
        _children.add(step);
    }

    /** Removes the child with the step's id; returns its index, or -1 when it is not a child. */
    public int remove(StepID id)
    {
        // Only direct children are searched; a step nested inside a child compound is not found
        // here.
        for (int i = 0; i < _children.size(); i++)
        {
            // Matching by id, not identity, finds a child even when the caller holds an edited
            // copy of it.
            if (_children.get(i).toStepID().equals(id))
            {
                _children.remove(i);
                return i;
            }
        }
        return -1;
    }

    /** Puts the step in place of the child with the same id. */
    public boolean replace(Step step)
    {
        for (int i = 0; i < _children.size(); i++)
        {
            if (_children.get(i).toStepID().equals(step.toStepID()))
            {
                // Only the first child with that id is replaced; false means no direct child has
                // it.
                _children.set(i, step);
                return true;
            }
        }
        return false;
    }

    private static final long serialVersionUID = 1L;

    private final List<Step> _children = new ArrayList<Step>();
}
