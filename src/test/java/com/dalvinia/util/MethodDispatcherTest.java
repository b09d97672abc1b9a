/*
 * Checks that a dispatcher built for an interface forwards each call on its generated
 * implementation to every registered target. The plain dispatcher covers call order, failure
 * isolation, duplicate targets and removal before the call. The concurrent one covers a target
 * that removes another while a dispatch is running.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MethodDispatcherTest
{
    interface Sink
    {
        boolean take(String s);
    }

    @Test
    void callsEveryTargetInOrderAndSkipsRemovedOnes()
    {
        List<String> calls = new ArrayList<String>();
        MethodDispatcher dispatcher = new MethodDispatcher(Sink.class);
        Sink first = s -> calls.add("1" + s);
        Sink failing = s -> { throw new IllegalStateException("boom"); };
        Sink removed = s -> calls.add("x" + s);
        dispatcher.addTarget(first);
        dispatcher.addTarget(failing);
        dispatcher.addTarget(removed);
        dispatcher.addTarget((Sink) s -> calls.add("3" + s));
        dispatcher.addTarget(first);
        dispatcher.removeTarget(removed);

        ((Sink) MethodDispatcher.getImplementation(dispatcher)).take("a");

        // A failing target is logged and does not stop the others; a target added twice is called once.
        assertEquals(List.of("1a", "3a"), calls);
    }

    @Test
    void concurrentDispatcherToleratesRemovalDuringDispatchAndDefaultsResults()
    {
        List<String> calls = new ArrayList<String>();
        ConcurrentMethodDispatcher dispatcher = new ConcurrentMethodDispatcher(Sink.class);
        Sink second = s -> calls.add("2" + s);
        // This target removes second during dispatch, yet "2a" still appears, so the running
        // dispatch keeps the targets it started with; from the next call on, second is gone.
        dispatcher.addTarget((Sink) s -> { dispatcher.removeTarget(second); return calls.add("1" + s); });
        dispatcher.addTarget(second);
        Sink sink = (Sink) MethodDispatcher.getImplementation(dispatcher);

        sink.take("a");
        sink.take("b");

        // "b" reaches only the first target, as second was removed during the "a" call.
        assertEquals(List.of("1a", "2a", "1b"), calls);
        // With no targets at all, the boolean method returns the default false.
        assertFalse(((Sink) MethodDispatcher.getImplementation(new MethodDispatcher(Sink.class))).take("c"));
    }
}
