package com.dalvinia.realbrowsers.model.testcase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.recording.events.BrowserRecording;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.modification_listeners.Modification;

/**
 * A browser testcase made of steps played in a real browser. Its steps hang from a root compound
 * step; every edit goes through the methods here, which tell the change listeners.
 */
public class SteppedTestcase implements BrowserTestcase, Serializable
{
    /** Where moved or inserted steps go relative to the target (the values of JFace's drop locations). */
    public static final int BEFORE = 1, AFTER = 2, INTO = 3;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public ResourceMetadata getMetadata()
    {
        return _metadata;
    }

    public CompoundStep toStep()
    {
        return _root;
    }

    public StepID toStepID()
    {
        return _root.toStepID();
    }

    public SteppedTestcase toSteppedTestcase()
    {
        return this;
    }

    public List<Step> getChildSteps()
    {
        return _root.getChildSteps();
    }

    /** The step with the id; null when it is not in the testcase. */
    public Step getStep(StepID id)
    {
        List<Step> path = Steps.search(_root, new IdOnly(id));
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The sum of the measured durations of the steps (ms). */
    public long getDuration()
    {
        long total = 0;
        for (Step step : Steps.getAllDescendants(_root))
            if (step instanceof SingleActionStep && step.getDuration() != null)
                total += step.getDuration();
        return total;
    }

    /** The number of steps of one action. */
    public int getNumberPages()
    {
        int count = 0;
        for (Step step : Steps.getAllDescendants(_root))
            if (step instanceof SingleActionStep)
                count++;
        return count;
    }

    // ---- editing

    /**
     * Puts the steps before, after or into the target (appended to the testcase when the target
     * is null or the root). Steps of this testcase (the very objects) are moved; others, such as
     * pasted copies, are inserted, with new ids when theirs are taken.
     */
    public void moveSteps(List<? extends ToStep> steps, ToStep target, int location)
    {
        Step target_step = target == null ? _root : target.toStep();
        for (ToStep s : steps)
            if (isOwn(s.toStep()) && s.toStep().contains(target_step))
                throw new IllegalArgumentException("cannot move a step into itself");
        List<Step> moving = new ArrayList<Step>();
        for (ToStep s : steps)
        {
            Step step = s.toStep();
            if (isOwn(step))
                detach(step.toStepID());
            else if (_root.getAllIds().contains(step.toStepID()) || !Collections.disjoint(step.getAllIds(), _root.getAllIds()))
                step = step.copyWithNewIds();
            moving.add(step);
        }
        CompoundStep parent;
        int index;
        if (target_step.toStepID().equals(_root.toStepID()) || (location == INTO && target_step instanceof CompoundStep))
        {
            parent = (CompoundStep)getStep(target_step.toStepID());
            index = parent.getChildSteps().size();
        }
        else
        {
            List<Step> path = Steps.search(_root, target_step);
            if (path.size() < 2)
                throw new IllegalArgumentException("target not in testcase");
            parent = (CompoundStep)path.get(path.size() - 2);
            index = parent.getChildSteps().indexOf(path.get(path.size() - 1)) + (location == BEFORE ? 0 : 1);
        }
        for (Step step : moving)
        {
            step.touch();
            parent.add(index++, step);
        }
        fireStepsEdited(null);
    }

    public void removeSteps(Collection<? extends ToStep> steps)
    {
        for (ToStep step : steps)
            detach(step.toStep().toStepID());
        fireStepsEdited(null);
    }

    /**
     * Applies the modification to each step and puts what it returns in its place (same id);
     * a null result leaves the step as it was.
     */
    public void modifySteps(Collection<? extends ToStep> steps, Modification<Step> modification)
    {
        for (ToStep s : steps)
        {
            Step step = getStep(s.toStep().toStepID());
            if (step == null)
                continue;
            Step changed = modification.modify(step);
            if (changed != null && changed != step)
            {
                List<Step> path = Steps.search(_root, step);
                ((CompoundStep)path.get(path.size() - 2)).replace(changed);
            }
        }
        fireStepsEdited(modification);
    }

    private boolean isOwn(Step step)
    {
        return getStep(step.toStepID()) == step;
    }

    private void detach(StepID id)
    {
        List<Step> path = Steps.search(_root, new IdOnly(id));
        if (path.size() >= 2)
            ((CompoundStep)path.get(path.size() - 2)).remove(id);
    }

    // ---- listeners

    public void addSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener)
    {
        _listeners.add(listener);
    }

    public void removeSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener)
    {
        _listeners.remove(listener);
    }

    public void fireStepsEdited(Modification<Step> changes)
    {
        for (SteppedTestcaseChangeListener l : _listeners)
            l.stepsEdited(changes);
    }

    public void bringUserAttentionToSteps(Set<Step> steps)
    {
        for (SteppedTestcaseChangeListener l : _listeners)
            l.bringUserAttentionToSteps(steps);
    }

    // ---- replays, recording and options

    public BrowserTestcaseReplay getLastReplay()
    {
        return _last_replay;
    }

    /** Sets the last replay; each step it played keeps the time it took there as its duration. */
    public void setLastReplay(BrowserTestcaseReplay replay)
    {
        _last_replay = replay;
        if (replay == null)
            return;
        for (Step step : Steps.getAllDescendants(_root))
            if (replay.getDuration(step.toStepID()) != null)
                step.setDuration(replay.getDuration(step.toStepID()));
    }

    public boolean lastReplayIsSuccessful()
    {
        return _last_replay != null && _last_replay.getErrors().isEmpty();
    }

    /** The events the testcase was recorded from; null when it was not recorded. */
    public BrowserRecording getRecording()
    {
        return _recording;
    }

    public void setRecording(BrowserRecording recording)
    {
        _recording = recording;
    }

    public boolean isUseNewBrowserForEachRepeat()
    {
        return _new_browser_each_repeat;
    }

    public void setUseNewBrowserForEachRepeat(boolean use)
    {
        _new_browser_each_repeat = use;
    }

    public PageDurationGoal getDefaultDurationGoal()
    {
        return _default_goal;
    }

    public void setDefaultDurationGoal(PageDurationGoal goal)
    {
        _default_goal = goal;
    }

    /** Adds the datasources the steps read. */
    public void getDatasources(Collection<DataSource<RealBrowser>> sources)
    {
        for (Step step : Steps.getAllDescendants(_root))
        {
            if (step.getAction() != null)
                step.getAction().getDatasources(sources);
            if (step instanceof SingleActionStep && ((SingleActionStep)step).getAlertHandler() != null)
                ((SingleActionStep)step).getAlertHandler().getDatasources(sources);
        }
    }

    /** A copy of the testcase and its steps (same step ids), with no replay. */
    public SteppedTestcase deepClone() throws CloneNotSupportedException
    {
        SteppedTestcase copy = (SteppedTestcase)com.dalvinia.util.SerializationUtils.copy(this);
        copy._last_replay = null;
        copy._metadata = new ResourceMetadata(System.currentTimeMillis());
        return copy;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        _listeners = new CopyOnWriteArrayList<SteppedTestcaseChangeListener>();
    }

    /** Stands for a step by its id alone, to search the tree. */
    private static final class IdOnly extends Step
    {
        IdOnly(StepID id)
        {
            _target = id;
        }

        @Override
        public StepID toStepID()
        {
            return _target;
        }

        private final StepID _target;
        private static final long serialVersionUID = 1L;
    }

    private static final long serialVersionUID = 1L;

    private String _name = "";
    private final CompoundStep _root = new CompoundStep(null);
    private ResourceMetadata _metadata = new ResourceMetadata(System.currentTimeMillis());
    private BrowserTestcaseReplay _last_replay;
    private BrowserRecording _recording;
    private boolean _new_browser_each_repeat = true;
    private PageDurationGoal _default_goal;
    private transient CopyOnWriteArrayList<SteppedTestcaseChangeListener> _listeners = new CopyOnWriteArrayList<SteppedTestcaseChangeListener>();
}
