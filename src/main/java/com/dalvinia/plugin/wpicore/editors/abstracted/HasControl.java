/*
 * Joins hinting with access to the one SWT control a container lays out.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import org.eclipse.swt.widgets.Control;

/**
 * Something shown through one SWT control.
 */
public interface HasControl extends Hintable
{
	public Control getControl();
}
