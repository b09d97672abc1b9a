/*
 * Callback with no arguments, raised when the checked engines of a test change.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

/** Told when the set or count of engines selected for a test changes. */
public interface EngineSelectionListener
{
   void engineSelectionChanged();
}
