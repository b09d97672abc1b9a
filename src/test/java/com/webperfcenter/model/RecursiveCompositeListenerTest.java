/*
 * Tests a listener that follows a composite tree. Once attached to a root, it is told of each
 * element added below it, descends into the elements it accepts, and is told of removals. Node is
 * a small composite holding plain strings and child nodes; it wraps strings in CompositeWrapper
 * when listing its children and unwraps them when adding. Node fires ADDED and REMOVED events to
 * its listeners. The test records every introduce and discard call, with element and index, and
 * checks which ones arrive.
 */
package com.webperfcenter.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecursiveCompositeListenerTest
{
    /** A node whose non-composite children are plain strings, reported wrapped. */
    static class Node implements iComposite
    {
        Node(String name) { _name = name; }
        public int getCompositeSize() { return _children.size(); }
        public Enumeration<? extends iComposite> getChildren()
        {
            // Children are wrapped anew on every call, so each enumeration gives fresh wrapper
            // objects for the strings.
            List<iComposite> wrapped = new ArrayList<iComposite>();
            for (Object child : _children)
                wrapped.add(child instanceof iComposite ? (iComposite) child : new CompositeWrapper<Object>(child));
            return Collections.enumeration(wrapped);
        }
        /**
         * Unwrapping keeps plain strings stored as strings, so wrapped and unwrapped adds give the
         * same children.
         */
        public void add(iComposite element, int index) { addChild(element instanceof CompositeWrapper ? ((CompositeWrapper<?>) element).getWrappedObject() : element, index); }
        void addChild(Object child, int index)
        {
            _children.add(index, child);
            // The listener list is copied before firing, so a listener that attaches or detaches
            // during an event does not disturb the loop.
            for (iCompositeListener listener : new ArrayList<iCompositeListener>(_listeners))
                listener.compositeEventOccurred(new CompositeEvent(this, CompositeEvent.ADDED, child, index));
        }
        public void remove(iComposite element)
        {
            int index = indexOf(element);
            // The event carries the raw child and the index it had before removal.
            Object child = _children.remove(index);
            for (iCompositeListener listener : new ArrayList<iCompositeListener>(_listeners))
                listener.compositeEventOccurred(new CompositeEvent(this, CompositeEvent.REMOVED, child, index));
        }
        public void addCompositeListener(iCompositeListener listener) { _listeners.add(listener); }
        public void removeCompositeListener(iCompositeListener listener) { _listeners.remove(listener); }
        public String toString() { return _name; }
        final String _name;
        final List<Object> _children = new ArrayList<Object>();
        final List<iCompositeListener> _listeners = new ArrayList<iCompositeListener>();
    }

    @Test
    void additionsAndRemovalsBelowTheRootAreFollowed()
    {
        final List<String> seen = new ArrayList<String>();
        RecursiveCompositeListener listener = new RecursiveCompositeListener()
        {
            protected boolean introduceElement(iComposite parent, iComposite element, Integer index)
            {
                // Returns true only for Node, so the listener descends into nodes and treats
                // strings as leaves.
                seen.add("+" + element + "@" + index);
                return element instanceof Node;
            }
            protected boolean discardElement(iComposite parent, iComposite element, Integer index)
            {
                seen.add("-" + element + "@" + index);
                return false;
            }
        };
        Node root = new Node("root");
        Node page = new Node("page");
        page.addChild("txn1", 0);
        // Attached to a root that is still empty, so nothing is introduced yet; page already holds
        // txn1.
        listener.attachTo(root, true);
        // Adding page introduces page at 0 and then, since page is a Node, its existing child txn1
        // at 0.
        root.addChild(page, 0);
        // txn2 is introduced because the listener now follows page.
        page.addChild("txn2", 1);
        // A fresh wrapper of the same string is found at index 1, so the lookup does not depend on
        // wrapper identity.
        assertEquals(1, page.indexOf(new CompositeWrapper<Object>(page._children.get(1))));
        // Removing page reports only page itself, not its children.
        root.remove(page);
        // Once page is removed, txn3 added under it is not reported.
        page.addChild("txn3", 2);
        // After detaching from root, "late" is not reported either, so the expected list holds
        // only the four events above.
        listener.detachFrom(root, false);
        root.addChild("late", 0);
        assertEquals(List.of("+page@0", "+txn1@0", "+txn2@1", "-page@0"), seen);
    }
}
