/*
 * A title-area dialog that picks where and how to export a compound report: into the chosen folder
 * itself, into a new subfolder of it, or into a zip file inside it. createDialogArea builds the
 * folder field, the chooser button and three radio choices, preloading the last location and
 * target type from SystemProperties. widgetSelected changes _folder through a directory chooser.
 * okPressed turns the choice into a ReportExportConfig, creates or checks the destination and asks
 * before reusing it, then saves the choices back to SystemProperties and hands the config to a
 * background ReportExportJob before closing.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.FileUtilities;

import java.io.File;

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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ReportExportDialog extends TitleAreaDialog implements SelectionListener
	{
	public ReportExportDialog(Shell parentShell, CompoundReport report)
		{
		super(parentShell);
		_report = report;
		}
	
	@Override
	protected Control createContents(Composite parent)
		{
	    Control contents = super.createContents(parent);
	    setTitle(TextFactory.getText("Export_Report"));
	    // The information message names the report being exported.
	    setMessage(TextFactory.getText("ReportExportDialog.message", new Object[]{_report.getName()}), IMessageProvider.INFORMATION);
	    return contents;
		}
	
	@Override
	protected Control createDialogArea(Composite parent)
		{
		// create the top level composite for the dialog area
	    Composite composite = (Composite) super.createDialogArea(parent);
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
		label.setText(TextFactory.getText("Select_the_destination_folder:"));
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		_selected_folder = new ValidatedText(top, SWT.BORDER);
		// The field is read-only, so _folder changes only through the saved location or the Choose
		// Folder button.
		_selected_folder.setEditable(false);
		_selected_folder.setPreferredWidth(40);
		String name = SystemProperties.getInstance().getExportReportLocation();
		// An empty saved location leaves _folder null, and okPressed then ignores OK until a
		// folder is chosen.
		if (!name.equals("")) _folder = new File(name);
		_selected_folder.setText(name);
		_selected_folder.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		_dest = new Button(top, SWT.PUSH);
		_dest.setText(TextFactory.getText("Choose_Folder..."));
		_dest.addSelectionListener(this);
		_dest.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		Composite folder_choice_panel = new Composite(top, SWT.NONE);
		folder_choice_panel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 3));
		folder_choice_panel.setLayout(new GridLayout(2, false));
		Button selected_folder = new Button(folder_choice_panel, SWT.RADIO);
		selected_folder.setText(TextFactory.getText("ReportExportDialog.write_to"));
		selected_folder.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
		// Target type 1 selects writing into the folder itself, 2 a new folder and 3 a zip file,
		// the same codes okPressed stores; any other saved value selects no radio.
		selected_folder.setSelection(
				SystemProperties.getInstance().getReportExportTargetType() == 1);
		_new_folder = new Button(folder_choice_panel, SWT.RADIO);
		_new_folder.setText(TextFactory.getText("ReportExportDialog.create_new"));
		_new_folder.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		_new_folder.setSelection(
				SystemProperties.getInstance().getReportExportTargetType() == 2);
		_new_folder_name = new Text(folder_choice_panel, SWT.BORDER);
		_new_folder_name.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		// Both name fields start from a file name suggested from the report name, the zip one with
		// ".zip" added.
		_new_folder_name.setText(FileUtilities.suggestFileName(_report.getName()));
		
		_zip_file = new Button(folder_choice_panel, SWT.RADIO);
		_zip_file.setText(TextFactory.getText("ReportExportDialog.create_zip"));
		_zip_file.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		_zip_file.setSelection(
				SystemProperties.getInstance().getReportExportTargetType() == 3);
		_zip_name = new Text(folder_choice_panel, SWT.BORDER);
		_zip_name.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		_zip_name.setText(FileUtilities.suggestFileName(_report.getName()) + ".zip");
		_body.layout();
		return composite;
		}
	
	@Override
	public boolean close()
		{
		return super.close();
		}
	
	public String getTitle()
		{
		return "";
		}
	
	@Override
	protected void okPressed()
		{
		// With no folder chosen, pressing OK does nothing and the dialog stays open.
		if (_folder != null)
			{
			ReportExportConfig config = new ReportExportConfig(_report);
			if (_new_folder.getSelection())
				{
				config._name = _new_folder_name.getText();
				// The new folder sits inside the chosen folder, so a folder of /exports and the
				// name Run1 give /exports/Run1.
				config._destination = new File(_folder, config._name);
				}
			else if (_zip_file.getSelection())
				{
				String zip_name = _zip_name.getText();
				config._destination = new File(_folder, zip_name);
				// The report name is the text before the first dot: "Run1.v2.zip" gives the name
				// "Run1" while the file keeps the full text; a name without a dot is used whole.
				if (zip_name.contains("."))
					config._name = zip_name.substring(0, zip_name.indexOf("."));
				else
					config._name = zip_name;
				config._zip = true;
				}
			else
				{
				// This branch covers the first radio and also the case where no radio is selected.
				config._name = _folder.getName();
				config._destination = _folder;
				}
			boolean ok = true;
			// A missing non-zip destination is created here; any destination that already exists,
			// folder or zip, goes to the FileExistsDialog branch instead.
			if (!config._zip && !config._destination.exists())
				{
				if (!config._destination.exists())
					{
					// mkdir creates only the last path element; on failure an error dialog is
					// shown and the dialog stays open with nothing saved.
					boolean created = config._destination.mkdir();
					if (!created)
						{
						DetailedError err = new DetailedError(
								TextFactory.getText("Error_Creating_Folder"),
								TextFactory.getText("Error_Creating_Folder"),
								TextFactory.getText("Unable_to_create_the_folder", new Object[]{config._destination.getAbsolutePath()}),
								TextFactory.getText("export-error.message", new Object[]{_report.getName(), config._destination.getAbsolutePath()}),
								new String[]
										{
										TextFactory.getText("export-error.solution1"),
										TextFactory.getText("export-error-solution2")
										}
								);
						DetailedErrorDialog dlg = new DetailedErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), err);
						dlg.open();
						return;
						}
					}
				// Once the folder exists, a non-empty listing needs the user's confirmation before
				// export goes ahead.
				if (config._destination.listFiles().length > 0)
					{
					ok = false;
					FolderNotEmptyDialog dlg = new FolderNotEmptyDialog(
							getShell(), config._destination.getAbsolutePath());
					if (dlg.open() == Window.OK) ok = true;
					}
				}
			else if (config._destination.exists())
				{
				ok = false;
				FileExistsDialog dlg = new FileExistsDialog(
						getShell(), config._destination.getAbsolutePath());
				if (dlg.open() == Window.OK) ok = true;
				}
			// Declining a confirmation leaves ok false, so nothing is saved or exported and the
			// dialog stays open.
			if (ok)
				{
				if (_new_folder.getSelection())
					SystemProperties.getInstance().setReportExportTargetType(2);
				else if (_zip_file.getSelection())
					SystemProperties.getInstance().setReportExportTargetType(3);
				else
					SystemProperties.getInstance().setReportExportTargetType(1);
				// The choices are saved before the export starts, so the next dialog opens with
				// the same location and target type.
				SystemProperties.getInstance().setExportReportLocation(_folder.getAbsolutePath());
				exportReport(config);
				setReturnCode(Window.OK);
				// The export runs as a job, so the dialog closes at once and the job reports the
				// outcome.
				close();
				}
			}
		}
	
	private void exportReport(ReportExportConfig config)
		{
		ReportExportJob job = new ReportExportJob(config, getShell());
		// Marking the job as user-initiated lets the workbench show it in a progress dialog the
		// user can send to the background.
		job.setUser(true);
		job.schedule();
		}
	
	public void widgetDefaultSelected(SelectionEvent e)
		{
		}
	
	public void widgetSelected(SelectionEvent e)
		{
		// Only the Choose Folder button registers this listener.
		if (e.getSource() == _dest)
			{
			DirectoryDialog saveDialog = new DirectoryDialog(getShell(), SWT.SAVE);
			saveDialog.setText(TextFactory.getText("Select_the_destination_folder:"));
			// The chooser opens at the folder currently shown in the field.
			saveDialog.setFilterPath(_selected_folder.getText());
			String selectedFile = saveDialog.open();
			// A cancelled chooser returns null, which keeps the previous folder.
			if (selectedFile != null && !selectedFile.equals(""))
		        {
		        _folder = new File(selectedFile);
		        _selected_folder.setText(selectedFile);
		        }
			}
		}
	
	private Button _dest;
	private File _folder;
	private ValidatedText _selected_folder;
	private CompoundReport _report;
	private Button _new_folder;
	private Button _zip_file;
	private Text _new_folder_name;
	private Text _zip_name;
	}
