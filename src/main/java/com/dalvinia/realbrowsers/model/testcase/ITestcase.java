/*
 * Holds what code listing testcases needs from either kind: name, recorded duration, page count,
 * whether the last replay passed, and a default duration goal that pages or steps inherit.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.datamodel.goals.PageDurationGoal;

/**
 * A testcase that virtual users replay: a recorded HTTP testcase or a stepped browser testcase.
 */
public interface ITestcase
{
    String getName();

    /** The testcase's recorded duration in ms. */
    long getDuration();

    /** The pages (HTTP) or steps of one action (browser). */
    int getNumberPages();

    boolean lastReplayIsSuccessful();

    /** The goal of pages or steps without their own; null when none is set. */
    PageDurationGoal getDefaultDurationGoal();

    void setDefaultDurationGoal(PageDurationGoal goal);
}
