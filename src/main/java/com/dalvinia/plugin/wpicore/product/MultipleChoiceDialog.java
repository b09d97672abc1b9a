/*
 * Modal dialog showing a title, a wrapped message and one radio button per option string. Each
 * button's listener records its own position in _choice when selected, and open() turns the
 * dialog's return code into that index. Option order in the constructor therefore fixes the
 * returned numbers.
 */
package com.dalvinia.plugin.wpicore.product;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MultipleChoiceDialog extends Dialog
	{
	public MultipleChoiceDialog(Shell parentShell, String title, String content, String... options)
		{
		super(parentShell);
		
		_title = title;
		_content = content;
		_options = options;
		}

	@Override
	protected Control createDialogArea(Composite parent)
		{
		getShell().setText(_title);
		
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(2, false));

		Composite primary = new Composite(parent, SWT.NONE);
		primary.setLayout(new GridLayout(1, false));
		primary.setLayoutData(GridDataFactory.fillDefaults().create());
		
		Label label = new Label(primary, SWT.WRAP);
		label.setText(_content);
		// Empty label acting as a spacer between the message and the radio buttons.
		new Label(primary, SWT.NONE);
		label.setLayoutData(GridDataFactory.fillDefaults().create());
		
		int index = 0;
		
		for (String option : _options)
			{
			// The loop counter changes each pass, so each listener captures its own final copy.
			// For example, the third option stores 2.
			final int this_index = index;
			
			Button button = new Button(primary, SWT.RADIO);
			button.setAlignment(SWT.LEFT);
			button.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
			button.setText(option);
			button.addSelectionListener(new SelectionAdapter()
				{
				public void widgetSelected(SelectionEvent e)
					{
					_choice = this_index;
					}
				});
			++index;
			}
		
		return parent;
		}
	
	// returns the chosen option index, or -1 when cancelled
	@Override
	public int open()
		{
		// A return code of 1 is JFace CANCEL. If OK is pressed with no button selected, _choice
		// still holds 0, so the first option's index comes back.
		if (super.open() == 1)
			return -1;
		else
			return _choice;
		}
	
	/**
	 * Starts at 0 and is changed only by the radio listeners.
	 */
	private int _choice;
	private String _title;
	private String _content;
	private String _options[];
	}
