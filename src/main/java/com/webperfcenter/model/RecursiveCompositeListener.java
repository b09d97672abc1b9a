/*
 * Keeps one listener registered on a whole subtree of composites and turns structural events into
 * calls on two hooks supplied by subclasses. Attaching registers depth-first and can replay the
 * existing children through the hooks. Each ADDED event attaches the new subtree and then
 * introduces it; each REMOVED event discards it and then detaches. The hook's return value decides
 * whether recursion goes on into that element's children, so a subclass can stop at any level.
 */
package com.webperfcenter.model;

import java.util.Enumeration;

/**
 * Listens to a composite and every composite below it, following additions and removals. Each
 * added or removed element is offered to {@link #introduceElement} or {@link #discardElement};
 * when that returns true, the element's own children are offered too, in order.
 */
public abstract class RecursiveCompositeListener implements iCompositeListener
{
    /**
     * @return true to have the element's children introduced one by one as well.
     */
    protected abstract boolean introduceElement(iComposite parent, iComposite element, Integer index_hint);

    /**
     * @return true to have the element's children discarded one by one as well.
     */
    protected abstract boolean discardElement(iComposite parent, iComposite element, Integer index_hint);

    /**
     * Starts listening to the composite and everything below it.
     * @param introduce whether the elements already there are introduced.
     */
    public void attachTo(iComposite composite, boolean introduce)
    {
        // Registering on the parent before walking the children means every level of the subtree
        // ends up registered exactly once.
        composite.addCompositeListener(this);
        int index = 0;
        for (Enumeration<? extends iComposite> children = composite.getChildren(); children.hasMoreElements(); index++)
        {
            iComposite child = children.nextElement();
            // Recursion passes introduce false, because introduce below already walks the whole
            // subtree; passing true down would introduce grandchildren twice.
            attachTo(child, false);
            if (introduce)
                introduce(composite, child, index);
        }
    }

    /**
     * Stops listening to the composite and everything below it.
     * @param discard whether the elements there are discarded.
     */
    public void detachFrom(iComposite composite, boolean discard)
    {
        composite.removeCompositeListener(this);
        int index = 0;
        for (Enumeration<? extends iComposite> children = composite.getChildren(); children.hasMoreElements(); index++)
        {
            iComposite child = children.nextElement();
            if (discard)
                discard(composite, child, index);
            // Children are discarded before their own listeners are dropped, and the recursion
            // passes discard false because discard already walks the subtree.
            detachFrom(child, false);
        }
    }

    @Override
    public void compositeEventOccurred(CompositeEvent event)
    {
        // Events whose source or target is not a composite are ignored; a CHANGED event with a
        // composite target passes this check but matches neither branch below, so it is ignored
        // too.
        if (!(event.getSource() instanceof iComposite) || !(event.getTarget() instanceof iComposite))
            return;
        iComposite parent = (iComposite) event.getSource();
        iComposite element = (iComposite) event.getTarget();
        if (event.getEventType() == CompositeEvent.ADDED)
        {
            // The new subtree is listened to before the hooks run, so changes a hook makes inside
            // it are reported.
            attachTo(element, false);
            // The event's index, which may be null, is passed on as the hint; deeper children get
            // their enumeration positions instead.
            introduce(parent, element, event.getIndex());
        }
        else if (event.getEventType() == CompositeEvent.REMOVED)
        {
            // Hooks still see the removed subtree before the listener is dropped from it.
            discard(parent, element, event.getIndex());
            detachFrom(element, false);
        }
    }

    private void introduce(iComposite parent, iComposite element, Integer index)
    {
        // A false return stops the descent: a hook returning false for a page gets no calls for
        // that page's transactions.
        if (!introduceElement(parent, element, index))
            return;
        int i = 0;
        for (Enumeration<? extends iComposite> children = element.getChildren(); children.hasMoreElements(); i++)
            introduce(element, children.nextElement(), i);
    }

    private void discard(iComposite parent, iComposite element, Integer index)
    {
        if (!discardElement(parent, element, index))
            return;
        int i = 0;
        for (Enumeration<? extends iComposite> children = element.getChildren(); children.hasMoreElements(); i++)
            discard(element, children.nextElement(), i);
    }
}
