/*
 * Lets steps, testcases and facades be passed wherever a step is expected, each resolving to its
 * Step.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.util.List;

/** Anything that stands for a step (the step itself, or a facade on it). */
public interface ToStep
{
    Step toStep();

    /** The step's children; empty for a step of one action. */
    List<? extends ToStep> getChildSteps();
}
