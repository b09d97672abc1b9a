/*
 * Base of the step tree: every step has a StepID that copies keep, a user description, replay
 * options and timing data, and compound steps add children through getChildSteps. Editors change a
 * step by copying it, editing the copy and calling touch, then putting the copy in place by id;
 * copyWithNewIds gives a pasted tree ids of its own. hasSameSettings compares two trees by their
 * serialized form with edit times cleared, so touching a step alone does not make it differ.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.util.SerializationUtils;

/**
 * A step of a stepped testcase: one action ({@link SingleActionStep}) or a group of steps
 * ({@link CompoundStep}), with its replay options. Edits are made on copies, which keep the id.
 */
public abstract class Step implements ToStep, Serializable
{
    public Step toStep()
    {
        return this;
    }

    public StepID toStepID()
    {
        return _id;
    }

    /** The step's action; null for a compound step. */
    public BrowserAction getAction()
    {
        return null;
    }

    public List<Step> getChildSteps()
    {
        return Collections.emptyList();
    }

    /** True when the step is this one or one of its descendants. */
    public boolean contains(ToStep step)
    {
        // Compares ids, so an edited copy of a descendant still counts as contained.
        StepID id = step.toStep().toStepID();
        if (_id.equals(id))
            return true;
        // Recurses down the tree; a step without children can only match its own id.
        for (Step child : getChildSteps())
            if (child.contains(step))
                return true;
        return false;
    }

    /** The ids of all the steps within this one (its descendants), not its own. */
    public Set<StepID> getAllIds()
    {
        Set<StepID> ids = new HashSet<StepID>();
        for (Step child : getChildSteps())
        {
            ids.add(child.toStepID());
            // Each child adds its own id and its descendants' ids, e.g. a compound with children A
            // and B, where B holds C, gives {A, B, C}.
            ids.addAll(child.getAllIds());
        }
        return ids;
    }

    /** A deep copy with the same ids. */
    public Step copy()
    {
        return (Step)SerializationUtils.copy(this);
    }

    /** A deep copy whose steps all have new ids (for a pasted copy). */
    public Step copyWithNewIds()
    {
        Step copy = copy();
        // Renewing the copy's ids leaves the original's ids untouched.
        copy.renewIds();
        return copy;
    }

    private void renewIds()
    {
        // Every step in the copy gets a new id, so the pasted tree is never matched by id against
        // the original.
        _id = new StepID();
        for (Step child : getChildSteps())
            child.renewIds();
    }

    /** The user's description, else one made from the action. */
    public String getDescription()
    {
        // An empty custom description counts as unset.
        if (_custom_description != null && _custom_description.length() > 0)
            return _custom_description;
        // A step with neither a custom description nor an action shows as an empty string.
        return getAction() == null ? "" : getAction().getDescription();
    }

    public String getCustomDescription()
    {
        return _custom_description;
    }

    public void setCustomDescription(String description)
    {
        _custom_description = description;
    }

    /** Marks the step as just edited. */
    public void touch()
    {
        // Wall-clock milliseconds; this is the edit data settings() clears before comparing.
        _last_edited = System.currentTimeMillis();
    }

    public long lastEditedMillis()
    {
        return _last_edited;
    }

    public boolean isBreakpoint()
    {
        return _breakpoint;
    }

    public void setBreakpoint(boolean breakpoint)
    {
        _breakpoint = breakpoint;
    }

    public boolean isMetricsEnabled()
    {
        return _metrics_enabled;
    }

    public void setMetricsEnabled(boolean enabled)
    {
        _metrics_enabled = enabled;
    }

    public boolean isFailOnLocatorError()
    {
        return _fail_on_locator_error;
    }

    public void setFailOnLocatorError(boolean fail)
    {
        _fail_on_locator_error = fail;
    }

    /** The duration (ms) of the step in its last replay or recording; null when unknown. */
    public Long getDuration()
    {
        return _duration;
    }

    public void setDuration(Long duration)
    {
        _duration = duration;
    }

    /** The step's duration goal; null for none. */
    public PageDurationGoal getDurationGoal()
    {
        return _duration_goal;
    }

    public void setDurationGoal(PageDurationGoal goal)
    {
        _duration_goal = goal;
    }

    /** The id of the recorded event the step was made from; null when not recorded. */
    public Integer getRecordedEventId()
    {
        return _recorded_event_id;
    }

    public void setRecordedEventId(Integer id)
    {
        _recorded_event_id = id;
    }

    /** True when the other step and its descendants are set as this one and its descendants (their edit times aside). */
    public boolean hasSameSettings(Step other)
    {
        return Arrays.equals(settings(), other.settings());
    }

    /** The step serialized with no edit times. */
    private byte[] settings()
    {
        // Works on a copy so clearing the edit times leaves this step's own times intact.
        Step copy = copy();
        copy._last_edited = 0;
        // Descendants are cleared too, so a touched child alone does not make two trees differ.
        for (Step step : Steps.getAllDescendants(copy))
            step._last_edited = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(copy);
        }
        catch (IOException e)
        {
            // A step that cannot be serialized is reported as an argument error naming the step's
            // description.
            throw new IllegalArgumentException("cannot serialize " + this, e);
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString()
    {
        return getDescription();
    }

    private static final long serialVersionUID = 1L;

    /**
     * Each new step gets a fresh id; copy() keeps it and renewIds replaces it.
     */
    private StepID _id = new StepID();
    private String _custom_description;
    private long _last_edited;
    private boolean _breakpoint;
    /**
     * Metrics and failing on locator errors are on by default; a breakpoint is off.
     */
    private boolean _metrics_enabled = true;
    private boolean _fail_on_locator_error = true;
    private Long _duration;
    private PageDurationGoal _duration_goal;
    private Integer _recorded_event_id;
}
