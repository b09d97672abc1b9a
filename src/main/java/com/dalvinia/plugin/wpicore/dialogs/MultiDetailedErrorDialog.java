/*
 * Collects errors into a resizable, non-blocking table window that grows each time addError is
 * called. Each addError opens the dialog without blocking, appends to the _errors list the table
 * viewer is bound to, and refreshes the viewer; the first error also sets the window title. When
 * the shell is disposed, a listener clears the list and drops the viewer, so the next addError
 * builds a fresh window with an empty table.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.util.DetailedError;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Shows many DetailedErrors at the same time in a table. Adding an error
 * opens the dialog if needed and appends the error to the list.
 */
public class MultiDetailedErrorDialog extends Dialog
{
	public MultiDetailedErrorDialog()
	{
		super(ActiveWindowShellProvider.INSTANCE);
	}

	public MultiDetailedErrorDialog(IShellProvider p_shellprovider)
	{
		super(p_shellprovider);
	}

	public MultiDetailedErrorDialog(Shell p_parentShell)
	{
		super(p_parentShell);
	}

	/**
	 * Add the specified DetailedError to the currently shown list.
	 */
	public void addError(DetailedError p_e)
	{
		// With blocking off, open() returns at once instead of running an event loop. On the first
		// call it creates the shell, and with it _viewer through createDialogArea, so _viewer
		// exists before refresh.
		super.setBlockOnOpen(false);
		super.open();
		_errors.add(p_e);
		// The viewer's input is this same list, so refresh shows the added error.
		_viewer.refresh();
		// Only the first error sets the window title; later ones leave it as is.
		if (_errors.size() == 1)
			getShell().setText(p_e.getDescription());
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	/**
	 * Return a reasonable default shell size.
	 */
	@Override
	protected Point getInitialSize()
	{
		return new Point(1024, 480);
	}

	@Override
	protected void configureShell(Shell p_shell)
	{
		super.configureShell(p_shell);
		p_shell.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent p_e)
			{
				// Runs whenever the shell is disposed, whether through OK or the window's close
				// box.
				handleShellClosed();
			}
		});
	}

	/**
	 * Empty out the list of errors, and remove the reference to the table
	 * viewer. This way if the shell is reopened, we start with a clean slate.
	 */
	void handleShellClosed()
	{
		_errors.clear();
		_viewer = null;
	}

	@Override
	public Control createDialogArea(Composite p_parent)
	{
		p_parent.setLayout(new GridLayout(1, false));
		// TableColumnLayout needs a composite that holds the table alone, hence the extra filling
		// composite.
		p_parent = new Composite(p_parent, SWT.NONE);
		p_parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		TableColumnLayout layout = new TableColumnLayout();
		p_parent.setLayout(layout);
		_viewer = new TableViewer(p_parent, SWT.NONE);
		// The columns split the table width 30/70, and only the first column can be resized by the
		// user.
		layout.setColumnData(new TableColumn(_viewer.getTable(), SWT.LEFT), new ColumnWeightData(30, true));
		layout.setColumnData(new TableColumn(_viewer.getTable(), SWT.LEFT), new ColumnWeightData(70, false));
		_viewer.setContentProvider(ArrayContentProvider.getInstance());
		_viewer.setLabelProvider(new ITableLabelProvider()
		{
			@Override
			public void addListener(ILabelProviderListener p_listener)
			{
				;
			}

			@Override
			public void dispose()
			{
				;
			}

			@Override
			public boolean isLabelProperty(Object p_element, String p_property)
			{
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener p_listener)
			{
				;
			}

			@Override
			public Image getColumnImage(Object p_element, int p_columnIndex)
			{
				return null;
			}

			@Override
			public String getColumnText(Object p_element, int p_columnIndex)
			{
				DetailedError error = (DetailedError) p_element;
				if (p_columnIndex == 0)
					return error.getLongDescription();
				else if (p_columnIndex == 1)
				{
					// Falls back to toString() when the detailed description is null or empty.
					if (error.getDetailedDescription() != null
							&& error.getDetailedDescription().length() > 0)
						return error.getDetailedDescription();
					else
						return error.toString();
				}
				else
					return "";
			}
		});
		_viewer.setInput(_errors);
		return _viewer.getControl();
	}

	@Override
	protected void createButtonsForButtonBar(Composite p_parent)
	{
		// OK is the only button and the default.
		createButton(p_parent, OK, IDialogConstants.OK_LABEL, true);
	}

	private TableViewer _viewer;
	private final ArrayList<DetailedError> _errors = new ArrayList<DetailedError>();
}
