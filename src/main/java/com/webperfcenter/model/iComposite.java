/*
 * Defines a tree node whose children are reachable only by enumeration. The default lookups
 * therefore walk the enumeration linearly, so their cost grows with the child count.
 */
package com.webperfcenter.model;

import java.util.Enumeration;

/**
 * An element of a tree model (a testcase, its pages, their transactions) that holds child
 * elements and tells listeners about changes to them.
 */
public interface iComposite
{
    int getCompositeSize();

    Enumeration<? extends iComposite> getChildren();

    /**
     * @return the position of the child (compared with equals), or -1.
     */
    default int indexOf(iComposite element)
    {
        int index = 0;
        // Uses equals, so for wrapped children a newly made CompositeWrapper of the same object is
        // found.
        for (Enumeration<? extends iComposite> children = getChildren(); children.hasMoreElements(); index++)
            if (children.nextElement().equals(element))
                return index;
        return -1;
    }

    /**
     * @return the child at the position.
     * @throws IndexOutOfBoundsException when there is no such child.
     */
    default iComposite childAt(int index)
    {
        Enumeration<? extends iComposite> children = getChildren();
        // A negative index, or one at or past the child count, never matches, so the loop ends in
        // the exception.
        for (int i = 0; children.hasMoreElements(); i++)
        {
            iComposite child = children.nextElement();
            if (i == index)
                return child;
        }
        throw new IndexOutOfBoundsException("No child at " + index);
    }

    void add(iComposite element, int index);

    void remove(iComposite element);

    void addCompositeListener(iCompositeListener listener);

    void removeCompositeListener(iCompositeListener listener);
}
