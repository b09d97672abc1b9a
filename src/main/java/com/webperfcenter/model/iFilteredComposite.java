package com.webperfcenter.model;

import java.util.List;

/**
 * A composite some of whose children can be filtered out of view. Indexes given to
 * {@link #storeElement(int, iComposite)} count only the elements that are not filtered out.
 */
public interface iFilteredComposite extends iComposite
{
    /**
     * @param include_filtered whether the filtered-out elements are included.
     */
    List<? extends iComposite> getAllElements(boolean include_filtered);

    /**
     * Inserts the element at the index among the elements not filtered out.
     */
    void storeElement(int index, iComposite element);

    /**
     * Removes an element put in with {@link #storeElement(int, iComposite)}.
     */
    void unstoreElement(iComposite element);
}
