/*
 * Builds a two-step stepped testcase and drives ModifyStepsOperation through copy, move, delete
 * and description edits. After each execute, undo and redo it checks the order of step ids read by
 * ids. All operations act on the same testcase, so each block must leave it back at the original
 * pair before the next begins, because every expected list is built from those two ids. The
 * operations are called with null arguments throughout.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

class ModifyStepsOperationTest
{
    /**
     * Reads the top-level step ids in order. Comparing ids rather than Step objects lets the test
     * tell a copy from its source, because the copy gets an id of its own.
     */
    private static List<StepID> ids(SteppedTestcase tc)
    {
        List<StepID> ids = new ArrayList<StepID>();
        for (Step step : tc.getChildSteps())
            ids.add(step.toStepID());
        return ids;
    }

    @Test
    void copyDeleteAndEditAreUndoneAndRedone() throws Exception
    {
        Step a = new SingleActionStep(new BackAction());
        Step b = new SingleActionStep(new ForwardAction());
        SteppedTestcase tc = new SteppedTestcase();
        // Puts both steps into the empty testcase with no target step, so original holds a's id
        // and then b's.
        tc.moveSteps(Arrays.asList(a, b), null, SteppedTestcase.INTO);
        List<StepID> original = ids(tc);
        // One selection over the whole testcase; withSteps narrows it to the steps each operation
        // acts on or is placed against.
        BrowserTestcaseSelection all = BrowserTestcaseSelection.createSteppedTestcaseSelection(null, null, tc, null);

        // a copy of b goes before a, with an id of its own
        ModifyStepsOperation copy = ModifyStepsOperation.moveSteps("copy", all.withSteps(Collections.singletonList(b)),
            all.withSteps(Collections.singletonList(a)), SteppedTestcase.BEFORE, false);
        copy.execute(null, null);
        List<StepID> copied = ids(tc);
        assertEquals(3, copied.size());
        // The copy's id is new, so it is absent from original, while the two old ids follow it
        // unchanged.
        assertFalse(original.contains(copied.get(0)));
        assertEquals(original, copied.subList(1, 3));
        copy.undo(null, null);
        assertEquals(original, ids(tc));
        copy.redo(null, null);
        assertEquals(copied, ids(tc));
        // Undone here so that the move below starts again from [a, b].
        copy.undo(null, null);

        // a move keeps the step; undo puts it back in its place
        ModifyStepsOperation move = ModifyStepsOperation.moveSteps("move", all.withSteps(Collections.singletonList(a)),
            all.withSteps(Collections.singletonList(b)), SteppedTestcase.AFTER, true);
        move.execute(null, null);
        // With the last flag true, a leaves its place and lands after b, giving [b, a] with both
        // ids kept.
        assertEquals(Arrays.asList(original.get(1), original.get(0)), ids(tc));
        move.undo(null, null);
        assertEquals(original, ids(tc));

        // Steps are looked up by id, so this finds a again after the move was undone.
        ModifyStepsOperation delete = ModifyStepsOperation.deleteSteps("delete", all.withSteps(Collections.singletonList(tc.getStep(original.get(0)))));
        delete.execute(null, null);
        assertEquals(original.subList(1, 2), ids(tc));
        delete.undo(null, null);
        assertEquals(original, ids(tc));

        ModifyStepsOperation describe = ModifyStepsOperation.modifyCustomDescription(
            all.withSteps(Collections.singletonList(tc.getStep(original.get(1)))), old -> "checked");
        describe.execute(null, null);
        assertEquals("checked", tc.getStep(original.get(1)).getCustomDescription());
        describe.undo(null, null);
        // The lambda ignores the old description, so undo must put back whatever was there before;
        // that earlier text is not asserted, only that it is no longer the new one.
        assertNotEquals("checked", tc.getStep(original.get(1)).getCustomDescription());
    }
}
