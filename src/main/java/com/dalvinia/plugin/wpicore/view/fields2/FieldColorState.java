package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * How a field's value is configured, shown as its text colour: still the recorded value, set by the
 * user, set automatically, a mix of these among its children, or without a datasource.
 */
public enum FieldColorState
{
	Unconfigured(-1),
	User(SWT.COLOR_DARK_BLUE),
	Auto(SWT.COLOR_DARK_GREEN),
	Both(SWT.COLOR_DARK_MAGENTA),
	Conflict(SWT.COLOR_RED);

	FieldColorState(int foreground)
	{
		_foreground = foreground;
	}

	/** The text colour, or <code>null</code> for the default one. */
	public Color getForegroundColor()
	{
		return _foreground < 0 ? null : Display.getDefault().getSystemColor(_foreground);
	}

	/** The background colour, or <code>null</code> for the default one. */
	public Color getBackgroundColor()
	{
		return null;
	}

	private final int _foreground;
}
