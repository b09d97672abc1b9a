/*
 * Checks that MultiAction shows and runs the action set last, and follows that action's enabled
 * state rather than the state of actions set before it.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.junit.jupiter.api.Test;

class MultiActionTest
{
    @Test
    void standsForTheChosenActionAndFollowsItsState()
    {
        List<String> ran = new ArrayList<String>();
        Action fast = new Action("fast") { @Override public void run() { ran.add("fast"); } };
        Action slow = new Action("slow") { @Override public void run() { ran.add("slow"); } };
        MultiAction<Action> multi = new MultiAction<Action>();
        multi.setAction(fast);
        multi.setAction(slow);
        // The second setAction replaces the first as the chosen action, so its text is the one
        // shown.
        assertEquals("slow", multi.getText());
        multi.run();
        assertEquals(List.of("slow"), ran);

        // a disabled action disables the drop-down and is not run; the one left is not followed
        slow.setEnabled(false);
        assertFalse(multi.isEnabled());
        multi.run();
        fast.setEnabled(false);
        slow.setEnabled(true);
        assertTrue(multi.isEnabled());
        // The run made while the drop-down was disabled added nothing to the list.
        assertEquals(List.of("slow"), ran);
    }
}
