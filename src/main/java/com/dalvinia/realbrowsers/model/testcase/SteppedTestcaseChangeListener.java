/*
 * Implemented by views of a stepped testcase; SteppedTestcase calls every registered listener in
 * turn, once per edit batch or attention request.
 */
package com.dalvinia.realbrowsers.model.testcase;

import java.util.Set;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.modification_listeners.Modification;

/** Told when a stepped testcase's steps change, or when steps should be shown to the user. */
public interface SteppedTestcaseChangeListener
{
    /** The steps changed; the modification is the one applied to steps, or null for inserts and removals. */
    void stepsEdited(Modification<Step> changes);

    void bringUserAttentionToSteps(Set<Step> steps);
}
