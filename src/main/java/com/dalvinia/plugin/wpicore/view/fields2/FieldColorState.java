/*
 * Maps each configuration state of a field's value to a fixed text colour, with no background
 * colour for any state.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.swt.graphics.Color;

/**
 * How a field's value is configured, shown as its text colour: still the recorded value, set by the
 * user, set automatically, a mix of these among its children, or without a datasource.
 */
public enum FieldColorState
{
	/**
	 * A null colour means the viewer's default text colour.
	 */
	Unconfigured(null),
	User(new Color(0, 0, 128)),
	Auto(new Color(0, 128, 0)),
	Both(new Color(128, 0, 128)),
	Conflict(new Color(255, 0, 0));

	/** Colours made without a display, so that background jobs may ask for them. */
	FieldColorState(Color foreground)
	{
		_foreground = foreground;
	}

	/** The text colour, or <code>null</code> for the default one. */
	public Color getForegroundColor()
	{
		return _foreground;
	}

	/** The background colour, or <code>null</code> for the default one. */
	public Color getBackgroundColor()
	{
		// Every state returns null, so the background always stays the default.
		return null;
	}

	private final Color _foreground;
}
