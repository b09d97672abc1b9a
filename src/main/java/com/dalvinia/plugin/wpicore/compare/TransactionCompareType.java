/*
 * One kind of transaction comparison in the compare menu: it can rebuild its menu items and
 * release what it holds.
 */
package com.dalvinia.plugin.wpicore.compare;

/**
 * One kind of transaction comparison offered in the compare menu of {@link TransactionCompareManager}.
 */
interface TransactionCompareType
{
    /** Rebuilds this type's menu items for the manager's current selection. */
    void rebuildItemMenu();

    void dispose();
}
