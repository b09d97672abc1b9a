/*
 * Option whose selection control is a single Text field; subclasses still supply getSelection and
 * applyDefaultSelection. Every edit notifies the owning selector's listeners, and the option
 * counts as valid while the text is non-empty.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class TextFieldOption extends DataFieldOption
{
	@Override
	protected Control createSelectionControl(DataFieldSelector dfs,Composite parent)
	{
		// The style is read when the control is built, so setTextStyle only affects controls
		// created afterwards.
		Text t = new Text(parent, getTextStyle());

		initializeTextControl(dfs,t);
		return t;

	}

	@Override
	protected Control createSelectionControl(DataFieldSelector dfs, Composite parent, FormToolkit toolkit)
	{
		Text t = toolkit.createText(parent, "",getTextStyle());			

		initializeTextControl(dfs, t);
		return t;
	}

	@Override
	public boolean appearsValid()
	{
		// Whitespace counts, e.g. a single space makes the option appear valid.
		return getText().length() > 0;
	}

	private static void initializeTextControl(final DataFieldSelector dfs, Text t)
	{
		t.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent evt)
			{
				dfs.notifyListeners();

			}
			
		});
	}


	public final int getTextStyle()
	{
		return _text_style;
	}

	public void setTextStyle(int style)
	{
		_text_style = style;
	}

	public String getText()
	{
		return getTextControl().getText();
	}

	public void setText(String value)
	{
		getTextControl().setText(value);
	}

	public Text getTextControl()
	{
		// The cast holds only after createControls; before that, getText and setText fail on a
		// null control.
		return (Text) _selection_control;
	}

	/**
	 * A bordered single-line field unless a subclass or caller changes it before creation.
	 */
	private int _text_style = SWT.BORDER | SWT.SINGLE;
}
