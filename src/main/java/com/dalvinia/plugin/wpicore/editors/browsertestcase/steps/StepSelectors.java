/*
 * Turns a getter and setter of one action type into a Selector on Step, which the compact step
 * editors use to bind a sub-editor to one setting.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Selectors of one setting of a step's action; setting it gives a changed copy of the step.
 */
class StepSelectors
{
    @SuppressWarnings("unchecked")
    static <A extends BrowserAction, V> Selector<Step, V> of(final Function<A, V> getter, final BiConsumer<A, V> setter)
    {
        return new Selector<Step, V>()
        {
            @Override
            public V get(Step step)
            {
                // If the step's action is of another type, the getter fails with
                // ClassCastException, so only steps that canEdit accepts may be passed.
                return getter.apply((A) step.getAction());
            }

            @Override
            public Step set(Step step, V value)
            {
                // The setter runs on the copy's action, never on the given step's, and touch is
                // called on the copy after the change.
                Step copy = step.copy();
                setter.accept((A) copy.getAction(), value);
                copy.touch();
                return copy;
            }
        };
    }
}
