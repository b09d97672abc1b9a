/*
 * Four-way answer for the required-encoding state across a field selection.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

/** Whether the required encoding of the selected fields is turned off: for all, none, some, or not applicable. */
public enum FieldSelectionContextRequiredEncodingDisabled
{
	ENABLED,
	DISABLED,
	MULTIPLE,
	NOT_APPLICABLE
}
