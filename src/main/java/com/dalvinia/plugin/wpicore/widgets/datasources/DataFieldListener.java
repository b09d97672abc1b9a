/*
 * The single callback passes the selector itself, so the listener reads the new field from it.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

/**
 * Told when the field chosen in a DataFieldSelector changes.
 */
public interface DataFieldListener
{
	void fieldSelectionChanged(DataFieldSelector selector);
}
