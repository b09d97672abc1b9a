/*
 * Lets the user pick a destination file and exports the load test result's statistics to it.
 * createDialogArea fills the read-only path field from the export path saved in SystemProperties,
 * and widgetSelected replaces it with whatever the save chooser returns. Both write the shared
 * _file field, which okPressed reads. okPressed asks before overwriting an existing file, saves
 * the path for next time, queues the export on the display thread and closes the dialog.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.statistics.TestResultsExporter;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class StatisticsExportDialog extends TitleAreaDialog implements SelectionListener
{
	/**
	 * The result to export; its name also fills the header message and any error text.
	 */
	private LoadtestResult _result;
	
	/**
	 * Destination of the export, null until a saved path or a chooser pick exists; while null, OK
	 * does nothing and the dialog stays open.
	 */
	private File _file;
	/**
	 * Not editable, so the path changes only through the chooser button.
	 */
	private ValidatedText _text;
	private Button _dest;

	public StatisticsExportDialog(Shell parentShell, LoadtestResult result)
	{
		super(parentShell);
		_result = result;
	}
	
	protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);
		setTitle(TextFactory.getText("Export_Metrics"));
		setMessage(TextFactory.getText("StatisticsExportDialog.message", new Object[] {_result.getName()}), IMessageProvider.INFORMATION);
		return contents;
	}
	
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite)super.createDialogArea(parent);
		Composite body_wrapper = new Composite(composite, SWT.NONE);
		body_wrapper.setLayout(new BorderLayout());
		Composite _body = new Composite(body_wrapper, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		_body.setLayout(layout);

		Composite top = new Composite(_body, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Label label = new Label(top, SWT.NONE);
		label.setText(TextFactory.getText("Select_the_destination_file:"));
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		
		_text = new ValidatedText(top, SWT.BORDER);
		_text.setEditable(false);
		_text.setPreferredWidth(40);
		// Reuses the path stored by a previous successful OK; an empty stored name leaves _file
		// null.
		String name = SystemProperties.getInstance().getExportStatFile();
		if (!name.equals("")) {
			_file = new File(name);
		}
		_text.setText(name);
		_text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		
		_dest = new Button(top, SWT.PUSH);
		_dest.setText(TextFactory.getText("Choose_File..."));
		// The dialog is its own listener; widgetSelected checks the event source to react only to
		// this button.
		_dest.addSelectionListener(this);
		_dest.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_body.layout();
		return composite;
	}
	
	public boolean close()
	{
		return super.close();
	}

	
	public String getTitle()
	{
		return "";
	}

	/**
	 * Cancelling the overwrite prompt leaves the dialog open, so the user can choose another file.
	 */
	protected void okPressed()
	{
		if (_file != null)
		{
			boolean ok = true;
			if (_file.exists())
			{
				ok = false;
				FileExistsDialog dlg = new FileExistsDialog(getShell(), _file.getAbsolutePath());
				if (dlg.open() == Window.OK) {
					ok = true;
				}
			}
			if (ok)
			{
				// The path is stored before the export runs, so it is offered again next time even
				// if writing fails.
				SystemProperties.getInstance().setExportStatFile(_file.getAbsolutePath());
		        // asyncExec queues the export on the display thread, so it runs after this method
		        // has returned and the dialog has closed.
		        getShell().getDisplay().asyncExec(new Runnable() {
		        	public void run()
		        	{
				        TestResultsExporter exporter = new TestResultsExporter(_result, _file);
				        try {
							exporter.export();
						}
						catch (IOException e) {
							DetailedError err = new DetailedError(TextFactory.getText("Error_Saving_File"), TextFactory.getText("Error_Saving_File"), 
									TextFactory.getText("An_error_occurred_saving_file", new Object[] {_file.getAbsolutePath()}),
									TextFactory.getText("export-error.message", new Object[] {_result.getName(), _file.getAbsolutePath()}),
									new String[] {
										TextFactory.getText("export-error.solution1"),
										TextFactory.getText("export-error-solution2")
									});
							// The error dialog is parented to the workbench window because this
							// dialog's shell is already gone when the export runs.
							DetailedErrorDialog dlg = new DetailedErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), err);
							dlg.open();
						}
		        	}
		        });
		        // This override never calls super.okPressed, so the return code is set here before
		        // closing.
		        setReturnCode(OK);
		        close();
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (e.getSource() == _dest)
		{
	   		FileDialog save_dialog = new FileDialog(getShell(), SWT.SAVE);
    	    save_dialog.setText(TextFactory.getText("Select_the_destination_file:"));
    	    String file_types[] = new String[] {"*.csv", "*.xls", "*.*"};
    	    save_dialog.setFilterExtensions(file_types);
    	    // "*.*" is chosen first: with a "*.csv" filter chosen the chooser offers "Untitled.csv" with
    	    // only "Untitled" selected, so a name typed with its extension would end in ".csv.csv"
    	    save_dialog.setFilterIndex(file_types.length - 1);
    	    String directory = save_dialog.open();
    	    // A cancelled chooser returns null, which keeps the previous _file and text unchanged.
    	    if (directory != null && !directory.equals("")) {
    	    	_file = new File(directory);
    	    	_text.setText(directory);
    	    }
		}
	}
}
