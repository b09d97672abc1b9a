/*
 * The base of the fill method panels. Subclasses supply validate and getGenerator and add their
 * controls to its two-column grid, usually through createText, which puts a label and a text on
 * one row. Any edit calls fireValidation, which runs validate once and passes the same result to
 * every listener.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.dalvinia.util.ValidationListener;
import com.dalvinia.util.generators.DataGenerator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The settings of one fill method in DatasetFillDialog. Every edit is validated and reported to
 * the listeners; getGenerator builds the generator from the settings.
 */
abstract class FillMethodPanel extends Composite
{
	FillMethodPanel(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
	}

	/** The error to show for the current settings, or null when they are valid. */
	abstract String validate();

	/** A generator for the current (valid) settings. */
	abstract DataGenerator getGenerator();

	void addValidationListener(ValidationListener listener)
	{
		_listeners.add(listener);
	}

	/** A labelled single-line text that revalidates on every change. */
	Text createText(String label_key, String value)
	{
		Label label = new Label(this, SWT.NONE);
		label.setText(com.webperfcenter.util.TextFactory.getText(label_key));
		Text text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The initial value is set before the listener is added, so building the panel fires no
		// validation.
		text.setText(value);
		text.addModifyListener(e -> fireValidation());
		return text;
	}

	void fireValidation()
	{
		String error = validate();
		for (ValidationListener listener : _listeners)
		{
			if (error == null)
			{
				listener.validationSucceeded();
			}
			else
			{
				listener.validationFailed(this, error);
			}
		}
	}

	/** The text as a long, or null when it is not one. */
	static Long parseLong(Text text)
	{
		try
		{
			// Surrounding spaces are trimmed: " 42 " gives 42, while "", "4.5" or a value beyond
			// the long range give null.
			return Long.valueOf(text.getText().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private final List<ValidationListener> _listeners = new ArrayList<ValidationListener>();
}
