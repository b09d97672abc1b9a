/*
 * Builds a two-column composite holding a path text field and a browse button. The button opens a
 * save-style file dialog that starts at the current path and writes the chosen file back into the
 * field. createControl must be called before getPath or setPath, which use the text field it
 * makes.
 */
package com.dalvinia.plugin.wpicore.widgets;

import com.webperfcenter.util.TextFactory;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A file path field with a "Browse..." button; the file may be an existing one or a new one.
 */
public class FilePicker
{
	public Control createControl(Composite parent)
	{
		_control = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		// Zero margins keep the picker no larger than a plain field in the parent's layout.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		_control.setLayout(layout);
		_path = new Text(_control, SWT.SINGLE | SWT.BORDER);
		_path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browse = new Button(_control, SWT.PUSH);
		browse.setText(TextFactory.getText("Browse..."));
		browse.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// SWT.SAVE lets the user name a file that does not exist yet.
				FileDialog dialog = new FileDialog(_control.getShell(), SWT.SAVE);
				File current = new File(getPath());
				// A bare name such as "out.csv" has no parent, so the dialog keeps its own
				// starting folder; "reports/out.csv" starts it in "reports".
				if (current.getParentFile() != null)
					dialog.setFilterPath(current.getParent());
				dialog.setFileName(current.getName());
				String chosen = dialog.open();
				// Cancelling returns null and leaves the field unchanged.
				if (chosen != null)
					setPath(chosen);
			}
		});
		return _control;
	}

	public Control getControl()
	{
		return _control;
	}

	/** The path typed or chosen, trimmed. */
	public String getPath()
	{
		return _path.getText().trim();
	}

	public void setPath(String path)
	{
		// Null clears the field.
		_path.setText(path == null ? "" : path);
	}

	private Composite _control;
	private Text _path;
}
