package com.dalvinia.realbrowsers.model.steps;

/** How a step waits before it counts as complete. */
public enum StepCompletionMode
{
    /** Complete as soon as its action is done. */
    NONE,
    /** Complete when the page has loaded. */
    PAGE_LOAD,
    /** Complete when its condition holds. */
    CONDITION
}
