/*
 * Lets a testcase or its facade be handled as a step tree while still yielding the underlying
 * SteppedTestcase.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

/** Anything that stands for a stepped testcase (the testcase itself, or a facade on it); as a step it is its root step. */
public interface ToSteppedTestcase extends ToStep
{
    SteppedTestcase toSteppedTestcase();
}
