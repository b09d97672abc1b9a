/*
 * Walks step trees: it flattens them depth first, finds the root-to-step path of a step, collects
 * ancestors and prunes steps nested in others. Lookups compare StepIDs rather than objects, so a
 * facade or an edited copy finds the tree's own step. The goal helpers pick a step's duration
 * goal, falling back to its testcase's default, and test the measured duration against it.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

/** Helpers on steps and step trees. */
public class Steps
{
    public static List<Step> toSteps(Collection<? extends ToStep> steps)
    {
        List<Step> result = new ArrayList<Step>();
        for (ToStep step : steps)
            result.add(step.toStep());
        return result;
    }

    /** All the descendants of the step, depth first, not the step itself. */
    public static List<Step> getAllDescendants(Step step)
    {
        List<Step> result = new ArrayList<Step>();
        for (Step child : step.getChildSteps())
        {
            result.add(child);
            result.addAll(getAllDescendants(child));
        }
        return result;
    }

    /** The steps and all their descendants, each once. */
    public static List<Step> getAllDescendants(List<Step> steps)
    {
        // Keyed by id, so a step given both on its own and inside another given step appears once,
        // at its first position; for example, given [A, B] where A has children B and C, the
        // result is A, B, C.
        Map<StepID, Step> result = new LinkedHashMap<StepID, Step>();
        for (Step step : steps)
        {
            result.put(step.toStepID(), step);
            for (Step d : getAllDescendants(step))
                result.put(d.toStepID(), d);
        }
        return new ArrayList<Step>(result.values());
    }

    /** The steps less those within another of them. */
    public static List<Step> simplify(List<Step> steps)
    {
        List<Step> result = new ArrayList<Step>();
        for (Step step : steps)
        {
            boolean inside = false;
            // A step is dropped when some other step in the list, neither the same object nor the
            // same id, contains it; the id test keeps a step from being dropped on account of
            // another copy of itself.
            for (Step other : steps)
                if (other != step && !other.toStepID().equals(step.toStepID()) && other.contains(step))
                    inside = true;
            if (!inside)
                result.add(step);
        }
        return result;
    }

    /** The path from the root to the target, both included; empty when the target is not in the tree. */
    public static List<Step> search(Step root, ToStep target)
    {
        List<Step> path = new ArrayList<Step>();
        if (find(root, target.toStep().toStepID(), path))
            return path;
        return new ArrayList<Step>();
    }

    private static boolean find(Step step, StepID id, List<Step> path)
    {
        // Backtracking: the step is pushed before it is tested and popped when neither it nor its
        // subtree holds the id, so on success the list is exactly the path from the root.
        path.add(step);
        if (step.toStepID().equals(id))
            return true;
        for (Step child : step.getChildSteps())
            if (find(child, id, path))
                return true;
        path.remove(path.size() - 1);
        return false;
    }

    /** The steps of the testcase that hold (are proper ancestors of) any of the given steps. */
    public static List<Step> ancestors(SteppedTestcase testcase, Set<StepID> ids)
    {
        Map<StepID, Step> result = new LinkedHashMap<StepID, Step>();
        for (StepID id : ids)
        {
            Step step = testcase.getStep(id);
            if (step == null)
                continue;
            // The step was found by getStep, so its path is not empty; dropping the last element
            // leaves its proper ancestors, root included.
            List<Step> path = search(testcase.toStep(), step);
            for (Step s : path.subList(0, path.size() - 1))
                result.put(s.toStepID(), s);
        }
        return new ArrayList<Step>(result.values());
    }

    /** The step's duration goal, else its testcase's default goal; null for none. */
    public static DurationGoal getGoal(BrowserStepFacade step)
    {
        DurationGoal goal = step.toStep().getDurationGoal();
        if (goal == null)
            goal = step.getTestcase().toSteppedTestcase().getDefaultDurationGoal();
        // A no-op goal counts as no goal.
        return goal == null || goal.isNoOp() ? null : goal;
    }

    /** False only when the step has a goal and its measured duration exceeds it; true for no step (null). */
    public static boolean isGoalSatisfied(BrowserStepFacade step)
    {
        if (step == null)
            return true;
        DurationGoal goal = getGoal(step);
        Long duration = step.getDuration();
        // Example: a goal of 2000 ms and a measured 2500 ms give false; with metrics disabled or
        // no measured duration the same step passes.
        return goal == null || duration == null || !step.toStep().isMetricsEnabled() || duration <= goal.getMaxDuration();
    }
}
