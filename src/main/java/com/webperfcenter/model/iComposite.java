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
        for (Enumeration<? extends iComposite> children = getChildren(); children.hasMoreElements(); index++)
            if (children.nextElement().equals(element))
                return index;
        return -1;
    }

    void add(iComposite element, int index);

    void remove(iComposite element);

    void addCompositeListener(iCompositeListener listener);

    void removeCompositeListener(iCompositeListener listener);
}
