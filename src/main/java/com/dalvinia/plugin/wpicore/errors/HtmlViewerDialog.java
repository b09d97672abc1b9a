/*
 * Shows an HTML string as plain text in a resizable, scrollable top-level shell whose bounds
 * persist in the plugin's dialog settings. open builds the shell, sizes it from a saved width and
 * height or 800 by 600, moves it to a saved location if any, and on dispose writes location and
 * size back.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class HtmlViewerDialog
{
	private Text _viewer;
	private Shell _shell;
	private Shell _parent;
	private String _html;

	public HtmlViewerDialog(Shell parent, String html)
	{
		_parent = parent;
		_html = html;
	}


	public void open()
	{
		// open returns as soon as the shell is shown; no event loop runs here, so the caller is
		// not blocked.
		_shell = new Shell(_parent, SWT.DIALOG_TRIM | SWT.RESIZE);							
		_shell.setLayout(new GridLayout());
		_viewer = new Text(_shell, SWT.V_SCROLL | SWT.H_SCROLL);
		_viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_viewer.setText(_html);

		_shell.setSize(getInitialSize());
		Point location = getInitialLocation();
		if(location != null)
		{
			_shell.setLocation(location);
		}

		_shell.setVisible(true);
		_shell.open();

		// Saving on dispose records the bounds the user left the window with.
		_shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				savePosition();
			}
		});
	}

	private void savePosition()
	{
		IDialogSettings settings = getDialogSettings();
		settings.put("x", _shell.getLocation().x);
		settings.put("y", _shell.getLocation().y);
		settings.put("width", _shell.getSize().x);
		settings.put("height", _shell.getSize().y);
	}


	private IDialogSettings getDialogSettings()
	{
		// Keyed by the runtime class name, so a subclass keeps its own section.
		String settings_key = this.getClass().getName() + ".position";
		IDialogSettings core_settings = WpiCore.getDefault().getDialogSettings();
		IDialogSettings settings = core_settings.getSection(settings_key);
		if(settings == null)
		{
			settings = core_settings.addNewSection(settings_key);

		}
		return settings;
	}

	protected Point getInitialSize()
	{
		IDialogSettings settings = getDialogSettings();
		// Only width is checked; height is read on the assumption that savePosition wrote all four
		// values together.
		if(settings.get("width") != null)
		{
			return new Point(settings.getInt("width"), settings.getInt("height"));
		}

		return new Point(800, 600);
	}

	protected Point getInitialLocation()
	{
		IDialogSettings settings = getDialogSettings();
		if(settings.get("x") != null)
		{
			return new Point(settings.getInt("x"), settings.getInt("y"));
		}

		// Null leaves placement to the platform default.
		return null;
	}
}
