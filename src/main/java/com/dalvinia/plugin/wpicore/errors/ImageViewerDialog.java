/*
 * Shows an image decoded from a byte array in a resizable top-level shell whose size and position
 * persist in the plugin's dialog settings. open builds the shell around an ImageViewer, decodes
 * the bytes, applies the saved bounds or an 800 by 600 default, and on dispose stores the final
 * location and size in a section named after the class.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.ImageViewer;

import java.io.ByteArrayInputStream;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class ImageViewerDialog
{
	private ImageViewer _viewer;
	private Shell _shell;
	private Shell _parent;
	private byte[] _image;

	public ImageViewerDialog(Shell parent, byte[] image)
	{
		_parent = parent;
		_image = image;
	}

	
	public void open()
	{
		// open does not run an event loop, so it returns once the shell is shown.
		_shell = new Shell(_parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		_shell.setLayout(new GridLayout());
		_viewer = new ImageViewer(_shell);
		_viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// SWT decodes the bytes here; data it cannot read raises an SWTException before the shell
		// is sized or opened.
		_viewer.setImageData(new ImageData(new ByteArrayInputStream(_image)));
		_shell.setSize(getInitialSize());
		Point location = getInitialLocation();
		if(location != null)
		{
			_shell.setLocation(location);
		}

		_shell.setVisible(true);
		_shell.open();

		// Registered after opening; on dispose the last bounds are written back for the next open.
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
		// The runtime class name makes the key, so subclasses get separate saved bounds.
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
		if(settings.get("width") != null)
		{
			// Presence of width is taken to mean height was saved too, as savePosition writes both
			// at once.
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
		// Null means no stored position, and open leaves the shell where the platform puts it.
		return null;
	}
}
