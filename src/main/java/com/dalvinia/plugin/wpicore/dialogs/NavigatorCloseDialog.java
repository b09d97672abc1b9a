/*
 * Asks what to do with a repository whose save has failed, showing the failure in the title area.
 * It offers Save As (the OK button), Cancel, and Close (the YES_ID button). The caller can pass a
 * failure detail through setErrorDetail before opening, then reads isSaveRequested afterward to
 * learn whether Save As was chosen; this dialog saves nothing itself. Close discards the
 * repository through RepositoryManager.closeWithoutSave and then ends the dialog.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class NavigatorCloseDialog extends TitleAreaDialog
{
	/**
	 * Read once when the class loads; when true, createDialogArea and close log progress.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("NavigatorDialog.progress");

	public NavigatorCloseDialog(Shell p_parent_shell, Repository p_repository)
	{
		super(p_parent_shell);

		// Application-modal and on top, so the user must answer before using the application's
		// other windows.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.ON_TOP | SWT.APPLICATION_MODAL);
		_repository = p_repository;
	}

	public void setErrorDetail(String p_error_detail)
	{
		_error_detail = p_error_detail;
	}

	@Override
	protected Control createContents(Composite p_parent)
	{
		Control contents = super.createContents(p_parent);
		setTitle(TextFactory.getText("Save_Failure"));
		String message;
		// Without a detail, a generic message is shown in place of one that names the failure.
		if (_error_detail != null)
			message = TextFactory.getText("Unable_to_save_file_X", new Object[] { _error_detail });
		else
			message = TextFactory.getText("Unable_to_save_file");
		setMessage(message, IMessageProvider.ERROR);

		return contents;
	}

	@Override
	protected Control createDialogArea(Composite p_parent)
	{
		if (_debug_progress)
			Debug.log.out("NavigatorCloseDialog.createDialogArea() -");

		Composite composite = (Composite) super.createDialogArea(p_parent);

		//bring the dialog to front.
		p_parent.getShell().setActive();
		// Activates the shell and forces it in front of other windows.
		p_parent.getShell().forceActive();

		// Makes open() wait until the dialog is closed before returning.
		setBlockOnOpen(true);

		Composite body_wrapper = new Composite(composite, SWT.NONE);
		body_wrapper.setLayout(new BorderLayout());

		Composite _body = new Composite(body_wrapper, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		_body.setLayout(layout);

		Composite _top = new Composite(body_wrapper, SWT.NONE);
		_top.setLayout(new GridLayout(1, false));
		_top.setLayoutData(BorderLayout.CENTER);

		Label label = new Label(_top, SWT.NONE);
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		// The first line names the repository by its short name.
		label.setText(TextFactory.getText("NavigatorClose.close_failure", new Object[] { _repository.getShortName() }));

		label = new Label(_top, SWT.NONE);
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		label.setText(TextFactory.getText("NavigatorClose.save_option"));
		_body.layout();
		return composite;
	}

	@Override
	protected Button createButton(Composite p_parent, int p_id, String p_label, boolean p_defaultButton)
	{
		if (p_id == IDialogConstants.OK_ID)
		{
			// The OK button is relabeled Save As and explicitly enabled; every other id keeps the
			// label it was given.
			Button ok_button = super.createButton(p_parent, p_id, TextFactory.getText("Save_As..."), p_defaultButton);
			ok_button.setEnabled(true);
			return ok_button;
		}
		else if (p_id == IDialogConstants.YES_ID)
			return super.createButton(p_parent, p_id, p_label, p_defaultButton);
		else
			return super.createButton(p_parent, p_id, p_label, p_defaultButton);
	}

	@Override
	protected void createButtonsForButtonBar(Composite p_parent)
	{
		createButton(p_parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Cancel is disabled while the workbench is closing, leaving only Save As or Close.
		createButton(p_parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false).setEnabled(!PlatformUI.getWorkbench().isClosing());
		createButton(p_parent, IDialogConstants.YES_ID, TextFactory.getText("Close"), false);
	}

	@Override
	protected void buttonPressed(int p_buttonId)
	{
		if (IDialogConstants.OK_ID == p_buttonId)
			okPressed();
		else if (IDialogConstants.CANCEL_ID == p_buttonId)
			cancelPressed();
		else if (IDialogConstants.YES_ID == p_buttonId)
		{
			RepositoryManager.getInstance().closeWithoutSave(_repository);
			// Close reports CANCEL_ID just as Cancel does, and isSaveRequested stays false; the
			// difference is that the repository has already been closed.
			setReturnCode(IDialogConstants.CANCEL_ID);
			close();
		}
	}

	@Override
	public boolean close()
	{
		if (_debug_progress)
			Debug.log.out("NavigatorCloseDialog.close() -");
		return super.close();
	}

	/**
	 * Records that a save was requested, then closes the dialog with an OK
	 * return code.
	 */
	@Override
	protected void okPressed()
	{
		// The flag is set before close, so isSaveRequested reads true once open() returns.
		_saveRequested = true;
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	public boolean isSaveRequested()
	{
		return _saveRequested;
	}

	private Repository _repository;
	private String _error_detail = null;
	private boolean _saveRequested = false;
}
