/*
 * Creates, under a given parent, the selectable pane for one engine type of the add-engine dialog.
 */
package com.dalvinia.plugin.wpicore.view.engines.add;

import org.eclipse.swt.widgets.Composite;

/** Makes the pane of one kind of engine in the {@link AddEngineDialog2}. */
public interface AddEngineTypeFactory
{
	AddEngineSelection createSelectionViewer(Composite parent);
}
