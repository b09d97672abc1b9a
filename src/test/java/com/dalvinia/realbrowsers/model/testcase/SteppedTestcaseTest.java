/*
 * Exercises the step tree of a SteppedTestcase: placing steps BEFORE, AFTER or INTO a target,
 * grouping, removal and the change events these fire, plus ids, serialization and datasource
 * collection. Pasted copies get new ids, while edits and changes of step kind keep the id. Each
 * test builds steps with step() and reads the top-level or group children through children(),
 * which snapshots getChildSteps().
 */
package com.dalvinia.realbrowsers.model.testcase;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.actions.HandleAlertAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.modification_listeners.Modification;

class SteppedTestcaseTest
{
    private static Step step()
    {
        // Each call makes a distinct step object, and the tests tell the steps apart by identity
        // only.
        return new SingleActionStep(new BackAction());
    }

    private static List<Step> children(Step step)
    {
        // Copies the child list so the assertion compares a fixed snapshot rather than the
        // testcase's own list.
        return new ArrayList<Step>(step.getChildSteps());
    }

    @Test
    void stepsAreInsertedMovedAndRemoved()
    {
        SteppedTestcase tc = new SteppedTestcase();
        List<String> events = new ArrayList<String>();
        tc.addSteppedTestcaseChangeListener(new SteppedTestcaseChangeListener()
        {
            public void stepsEdited(Modification<Step> changes) { events.add("edited"); }
            public void bringUserAttentionToSteps(Set<Step> steps) { }
        });
        Step a = step(), b = step(), c = step();
        // With a null target and AFTER, a and c become the children in list order; b then goes
        // right after a.
        tc.moveSteps(Arrays.asList(a, c), null, SteppedTestcase.AFTER);
        tc.moveSteps(Collections.singletonList(b), a, SteppedTestcase.AFTER);
        assertEquals(Arrays.asList(a, b, c), children(tc.toStep()));

        // an existing step is moved, not copied
        tc.moveSteps(Collections.singletonList(c), a, SteppedTestcase.BEFORE);
        assertEquals(Arrays.asList(c, a, b), children(tc.toStep()));

        // into a group
        CompoundStep group = new CompoundStep("group");
        tc.moveSteps(Collections.singletonList(group), null, SteppedTestcase.INTO);
        // Moving a and b INTO the group takes them out of the top level, leaving c and the group
        // there.
        tc.moveSteps(Arrays.asList(a, b), group, SteppedTestcase.INTO);
        assertEquals(Arrays.asList(c, group), children(tc.toStep()));
        assertEquals(Arrays.asList(a, b), children(tc.getStep(group.toStepID())));
        // The ancestors of b run from the root downward: the testcase's own step, then the group.
        assertEquals(Arrays.asList(tc.toStep(), group), Steps.ancestors(tc, Collections.singleton(b.toStepID())));

        // a group cannot go into itself
        assertThrows(IllegalArgumentException.class, () -> tc.moveSteps(Collections.singletonList(group), a, SteppedTestcase.AFTER));

        // Removing the group also removes its children, so a can no longer be found by its id.
        tc.removeSteps(Collections.singletonList(group));
        assertEquals(Collections.singletonList(c), children(tc.toStep()));
        assertNull(tc.getStep(a.toStepID()));
        // Five moves and one removal each fire one stepsEdited; the move rejected inside
        // assertThrows fires none.
        assertEquals(6, events.size());
    }

    @Test
    void pastedCopiesGetNewIdsAndEditsKeepThem()
    {
        SteppedTestcase tc = new SteppedTestcase();
        Step a = step();
        tc.moveSteps(Collections.singletonList(a), null, SteppedTestcase.INTO);

        Step pasted = a.copy();
        // The copy is pasted after a and receives an id different from a's.
        tc.moveSteps(Collections.singletonList(pasted), a, SteppedTestcase.AFTER);
        List<Step> steps = children(tc.toStep());
        assertEquals(2, steps.size());
        assertNotEquals(steps.get(0).toStepID(), steps.get(1).toStepID());

        // an edit returns a changed copy, put in place of the step under the same id
        tc.modifySteps(Collections.singletonList(a), s -> {
            Step copy = s.copy();
            copy.setBreakpoint(true);
            return copy;
        });
        // The testcase now holds the edited copy, while the original object a still has no
        // breakpoint.
        assertTrue(tc.getStep(a.toStepID()).isBreakpoint());
        assertFalse(a.isBreakpoint());

        // changing the kind keeps the id and the element locator
        Step click = StepDescriptor.CLICK.create(tc.getStep(a.toStepID()));
        assertEquals(a.toStepID(), click.toStepID());
        assertTrue(click.getAction() instanceof ClickElementAction);
        // A single step cannot be turned into a composite; the attempt throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> StepDescriptor.SIMPLE_COMPOSITE.create(a));
    }

    @Test
    void testcaseSurvivesSerialization()
    {
        SteppedTestcase tc = new SteppedTestcase();
        tc.setName("login");
        tc.moveSteps(Arrays.asList(step(), new SingleActionStep(new ForwardAction())), null, SteppedTestcase.INTO);
        tc.addSteppedTestcaseChangeListener(null);
        SteppedTestcase copy = (SteppedTestcase)SerializationUtils.copy(tc);
        assertEquals("login", copy.getName());
        // The two top-level steps give a page count of 2 in the copy.
        assertEquals(2, copy.getNumberPages());
        assertTrue(copy.getChildSteps().get(1).getAction() instanceof ForwardAction);
        // listeners are not stored
        copy.fireStepsEdited(null);
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void datasourcesIncludeTheTextTypedIntoAnAlertAndAVerifyMessage()
    {
        DataSource<RealBrowser> text = (DataSource)new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "yes");
        SingleActionStep click = new SingleActionStep(new ClickElementAction());
        click.setAlertHandler(new HandleAlertAction(text));
        SteppedTestcase tc = new SteppedTestcase();
        VerifyAction verify = new VerifyAction();
        verify.setCustomFailureMessage(text);
        tc.moveSteps(Arrays.asList(click, new SingleActionStep(verify)), null, SteppedTestcase.INTO);
        List<DataSource<RealBrowser>> sources = new ArrayList<DataSource<RealBrowser>>();
        tc.getDatasources(sources);
        // The same source is found twice, once from the click's alert handler and once from the
        // verify's failure message, in step order.
        assertEquals(Arrays.asList(text, text), sources);
    }
}
