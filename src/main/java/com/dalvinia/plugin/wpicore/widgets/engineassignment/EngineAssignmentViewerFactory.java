/*
 * Lets a caller defer building a section's viewer until a parent composite exists to hold it.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.swt.widgets.Composite;

/** Builds the viewer of one engine selection section on demand. */
public interface EngineAssignmentViewerFactory
{
   EngineSelectionViewer createViewer(Composite parent);
}
