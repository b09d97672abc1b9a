/*
 * The fill method panel for values from a list. The values are edited one per line in a multi-line
 * text spanning both grid columns, with a check box for random order. A ListDataGenerator given as
 * current seeds both, and getGenerator builds a new one from them. A list with no non-empty lines
 * fails validation.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.generators.DataGenerator;
import com.dalvinia.util.generators.ListDataGenerator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Values taken from a list typed one per line, in order (starting over at the end) or at random.
 */
class ListFillPanel extends FillMethodPanel
{
	ListFillPanel(Composite parent, DataGenerator current)
	{
		super(parent);
		Label label = new Label(this, SWT.NONE);
		label.setText(TextFactory.getText("DatasetFillDialog.list_values"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_values = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.heightHint = 120;
		_values.setLayoutData(data);
		_random = new Button(this, SWT.CHECK);
		_random.setText(TextFactory.getText("DatasetFillDialog.random_order"));
		_random.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if (current instanceof ListDataGenerator)
		{
			// The values are joined with the text's own line delimiter, which getValues splits
			// again on either line ending.
			_values.setText(String.join(_values.getLineDelimiter(), ((ListDataGenerator)current).getValues()));
			_random.setSelection(((ListDataGenerator)current).isRandomOrder());
		}
		// The listener is added after seeding, so filling in the current values fires no
		// validation.
		_values.addModifyListener(e -> fireValidation());
	}

	@Override
	String validate()
	{
		return getValues().isEmpty() ? TextFactory.getText("DatasetFillDialog.no_list_values") : null;
	}

	@Override
	DataGenerator getGenerator()
	{
		return new ListDataGenerator(getValues(), _random.getSelection());
	}

	/** The non-empty lines of the text. */
	private List<String> getValues()
	{
		List<String> values = new ArrayList<String>();
		// Empty lines are dropped but lines of spaces are kept: "a\r\n\r\n b" gives "a" and " b".
		for (String line : _values.getText().split("\r?\n"))
		{
			if (!line.isEmpty())
			{
				values.add(line);
			}
		}
		return values;
	}

	private final Text _values;
	private final Button _random;
}
