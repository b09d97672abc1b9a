package com.webperfcenter.model;

import java.util.List;

/**
 * A composite some of whose children can be filtered out of view. Indexes given to
 * {@link #storeElement(int, iComposite)} count all the elements, those filtered out too.
 */
public interface iFilteredComposite extends iComposite
{
    /**
     * @param hide_filtered whether the filtered-out elements are left out; false gives them all.
     */
    List<? extends iComposite> getAllElements(boolean hide_filtered);

    /**
     * Inserts the element at the index among all the elements.
     */
    void storeElement(int index, iComposite element);

    /**
     * Removes an element put in with {@link #storeElement(int, iComposite)}.
     */
    void unstoreElement(iComposite element);
}
