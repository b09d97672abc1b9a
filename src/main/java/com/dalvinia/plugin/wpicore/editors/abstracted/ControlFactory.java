/*
 * Counterpart of EditorFactory for controls that take no value and report no changes; the control
 * comes back wrapped as HasControl.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates a control that edits nothing (a label, a button...).
 */
public interface ControlFactory
{
	public HasControl createControl(Composite parent);
}
