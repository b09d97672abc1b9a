/*
 * Callback that receives the new customization data whenever a field viewer's customization
 * changes.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

/** Told when the customization (columns, filters, structure) of a {@link FieldViewer} changes. */
public interface CustomizationChangeListener
{
	void customizationChanged(FieldViewerCustomizeData customizations);
}
